package com.minovo.cmpt.testin.module;

/** A test case for TstRunner to find among the app's classes (TstRunnerTest). */
public class SampleTstCase extends TstCaseBase {

    /** Abstract: TstRunner finds it and passes it over. */
    public abstract static class Skipped extends TstCaseBase {
        public void testNeverRuns() {
            TstRunner.print("abstract ran", false);
        }
    }

    /** Its static initializer throws: TstRunner's scan passes over it and goes on. */
    static class Broken {
        static final int VALUE = Integer.parseInt("broken");
    }

    @Override
    protected void setUp() {
        print("preparing");
    }

    public void testPasses() {
        TstRunner.print("one is one", true);
    }

    public void testFails() {
        TstRunner.print("two is three", false);
    }

    public void testArguments() {
        TstRunner.print("argument", "v".equals(getArguments().getString("k")));
    }

    public void testAssertFails() {
        TstAssert.assertEquals("a", "b");
    }

    public void testThrows() {
        throw new IllegalStateException("boom");
    }
}
