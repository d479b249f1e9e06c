/*
 * Runs TstRunner over the app's classes, with SampleTstCase as a known case, and checks the order
 * of the printed events and the pass and fail counts. Printer callbacks can arrive off the test
 * thread, so events go into a CopyOnWriteArrayList and a latch marks onTstDone.
 */
package com.minovo.cmpt.testin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TstRunnerTest {

    @After
    public void tearDown() {
        // Stops any run still going, so it cannot print into a later test.
        TstRunner.cancel();
    }

    @Test
    public void findsAndRunsTheTestCasesAndCountsTheResults() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        Bundle args = new Bundle();
        args.putString("k", "v");
        // The test then waits on the latch for onTstDone before it reads the events.
        TstRunner.runTest(args, new TstRunner.ITstPrinter() {
            @Override
            public void onTstStart() {
                events.add("START");
            }

            @Override
            public void onTstPrint(String msg) {
                events.add(msg);
            }

            @Override
            public void onTstDone() {
                events.add("DONE");
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));

        // The runner keeps the very Bundle passed in, which testArguments reads through
        // getArguments.
        assertTrue(TstRunner.getArguments() == args);
        assertTrue(events.contains("Found 2 test case"));
        int start = events.indexOf("START");
        // A case's own output is prefixed with its class's simple name and a colon.
        int setUp = events.indexOf("SampleTstCase: preparing");
        int tearDown = events.indexOf("SampleTstCase: tearDown <<<");
        assertTrue(start < events.indexOf("SampleTstCase: setUp >>>"));
        assertTrue(start < setUp && setUp < events.indexOf("[OK], one is one"));
        assertTrue(events.indexOf("[Fail], two is three") < tearDown);
        assertTrue(events.contains("[OK], argument"));
        assertTrue(events.contains("SampleTstCase: testThrows <<<"));
        // Two tests end in an exception, testAssertFails and testThrows, and each is reported as a
        // failure tagged [Error].
        assertEquals(2, events.stream().filter(e -> e.startsWith("[Fail], [Error] Exception")).count());
        assertTrue(events.contains("[Fail], [Error] Exception: expected:<a> but was:<b>"));
        assertFalse(events.contains("[Fail], abstract ran"));
        // After the last tearDown comes the done line, then onTstDone.
        assertEquals(tearDown + 2, events.indexOf("DONE"));
        assertEquals("Unit test done", events.get(tearDown + 1));

        assertEquals(2, TstRunner.getPassedCaseCount());
        // Of five test methods, testPasses and testArguments pass and testFails, testAssertFails
        // and testThrows fail, which gives 2 and 3.
        assertEquals(3, TstRunner.getFailedCaseCount());
    }

    @Test
    public void assertionsCompareForEquality() {
        TstAssert.assertEquals(null, null);
        new TstExactComparisonCriteria().assertElementsEqual(12, 12);
        try {
            new TstExactComparisonCriteria().assertElementsEqual("x", "y");
            fail();
        } catch (AssertionError e) {
            assertEquals("expected:<x> but was:<y>", e.getMessage());
        }
        try {
            TstAssert.assertEquals(null, 1);
            fail();
        } catch (AssertionError e) {
            // A null expected value prints as null in the same message format.
            assertEquals("expected:<null> but was:<1>", e.getMessage());
        }
    }
}
