package com.minovo.cmpt.testin.module;

/**
 * How two elements are compared, after JUnit's ComparisonCriteria.
 */
public abstract class TstComparisonCriteria {

    protected abstract void assertElementsEqual(Object expectedElement, Object actualElement);
}
