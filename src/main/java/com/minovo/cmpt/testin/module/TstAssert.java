package com.minovo.cmpt.testin.module;

/**
 * Assertions for TstCaseBase subclasses, after JUnit's Assert.
 */
public class TstAssert {

    /**
     * Throws an AssertionError naming both values unless they are equal (two nulls are equal).
     */
    public static void assertEquals(Object expected, Object actual) {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new AssertionError("expected:<" + expected + "> but was:<" + actual + ">");
        }
    }
}
