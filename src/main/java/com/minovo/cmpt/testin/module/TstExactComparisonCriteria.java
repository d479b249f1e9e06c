package com.minovo.cmpt.testin.module;

/**
 * Element pairs are checked with TstAssert.assertEquals, with no tolerance.
 */
public class TstExactComparisonCriteria extends TstComparisonCriteria {

    /**
     * Asserts that two objects are equal.
     * @param expectedElement Element expected
     * @param actualElement Element appearing
     */
    @Override
    protected void assertElementsEqual(Object expectedElement, Object actualElement) {
        TstAssert.assertEquals(expectedElement, actualElement);
    }
}
