/*
 * Base class for the test cases that TstRunner finds. runTest calls setUp, then each public method
 * whose name starts with "test", then tearDown. getContext and getArguments read from TstEnv and
 * the current TstRunner. print writes to both the log and the runner's printer under the class's
 * simple name.
 */
package com.minovo.cmpt.testin.module;

import android.content.Context;
import android.os.Bundle;

import com.minovo.cmpt.testin.env.TstEnv;
import com.minovo.cmpt.testin.env.TstLogger;
import com.minovo.cmpt.utils.ProguardKeeper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class TstCaseBase implements ProguardKeeper {

    /**
     * This is the subclass's simple name, so each case's messages carry its own class as a prefix.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Subclasses need a public no-argument constructor, because TstRunner creates them by
     * reflection.
     */
    public TstCaseBase() {

    }

    public Context getContext() {
        return TstEnv.getContext();
    }

    public Bundle getArguments() {
        return TstRunner.getArguments();
    }

    public final void print(String msg) {
        TstLogger.d(TAG, msg);
        TstRunner.print(TAG + ": " + msg);
    }

    public final void runTest(Class<?> cls) throws Throwable {
        Throwable exception = null;
        try {
            print("setUp >>>");
            setUp();
            print("setUp <<<");
            // getMethods lists public methods, including inherited ones, in no fixed order, so the
            // test methods run in whatever order the runtime returns.
            for (Method m : cls.getMethods()) {
                if (m.getName().startsWith("test") && Modifier.isPublic(m.getModifiers())) {
                    doRunTest(m);
                }
            }
        } catch (Throwable e) {
            // The exception is held so that tearDown still runs, then it is rethrown. An exception
            // from setUp skips every test.
            exception = e;
        }
        print("tearDown >>>");
        // An exception from tearDown propagates and replaces any held exception.
        tearDown();
        print("tearDown <<<");
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Each test method is caught separately, so one failure does not stop the rest. A method that
     * throws, or takes parameters, is printed and counted as failed.
     */
    protected void doRunTest(Method m) {
        try {
            print(m.getName() + " >>>");
            m.invoke(this);
        } catch (Throwable e) {
            // Reflection wraps the test's own exception, so its cause carries the message.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            TstRunner.print("[Error] Exception: " + cause.getMessage(), false);
            e.printStackTrace();
        } finally {
            print(m.getName() + " <<<");
        }
    }

    protected void setUp() throws Exception {
    }

    protected void tearDown() throws Exception {
    }
}
