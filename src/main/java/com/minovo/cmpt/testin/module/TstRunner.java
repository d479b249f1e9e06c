/*
 * Finds every test case class in the app's APK and runs them on a background thread, sending
 * progress lines to a printer the caller supplies. runTest keeps the first runner it creates, with
 * its arguments and printer, and only starts a run when none is active. A run scans the APK's dex
 * entries for concrete subclasses of TstCaseBase and calls each one's runTest. print is shared by
 * all cases: it counts passes and failures, and while no runner is set it queues messages until
 * the next print that finds one.
 */
package com.minovo.cmpt.testin.module;

import android.os.Bundle;
import android.text.TextUtils;

import com.minovo.cmpt.testin.env.TstEnv;
import com.minovo.cmpt.testin.env.TstLogger;
import com.minovo.cmpt.utils.ReflectUtils;

import dalvik.system.DexFile;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TstRunner {
    private static final String TAG = "TstRunner";
    public interface ITstPrinter {
        void onTstStart();
        void onTstPrint(String msg);
        void onTstDone();
    }

    /**
     * Both counters reset at the start of each run, and print increments them for the pass and
     * fail types.
     */
    private static int sPassedCount = 0;
    private static int sFailedCount = 0;

    private final Bundle         mArguments;
    private final ITstPrinter  mPrinter;
    private static TstRunner sRunner = null;
    private static boolean sIsRunning = false;
    /**
     * Holds messages printed while sRunner is null, until a later runner's printer receives them.
     */
    private static List<String> sMessages = new ArrayList<String>();

    private TstRunner(Bundle args, ITstPrinter p) {
        mArguments = args;
        mPrinter   = p;
    }

    public static void runTest(Bundle args, ITstPrinter p) {
        // While sRunner is set, only the first call's arguments and printer are kept. After
        // cancel, the next call makes a new runner.
        if (sRunner == null) {
            synchronized (TstRunner.class) {
                if (sRunner == null) {
                    sRunner = new TstRunner(args, p);
                }
            }
        }
        // This quick check avoids starting a thread while a run is active.
        if (sIsRunning) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the new thread because two threads may both pass the earlier
                // check; checked and set under one lock, so only one of them runs.
                synchronized (TstRunner.class) {
                    if (sIsRunning) {
                        return;
                    }
                    sIsRunning = true;
                }
                // cancel() may clear sRunner during the run: this run keeps its own printer.
                final TstRunner runner = sRunner;
                sPassedCount = 0;
                sFailedCount = 0;
                try {
                    TstLogger.d(TAG, TstEnv.getPackageName() + "-unittest-start");
                    print("Unit test start");
                    runner.mPrinter.onTstStart();
                    runner.doRun();
                    print("Unit test done");
                    runner.mPrinter.onTstDone();
                    TstLogger.d(TAG, TstEnv.getPackageName() + "-unittest-end");
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even when the run throws, so a later runTest can start again.
                    sIsRunning = false;
                }
            }
        }).start();
    }

    public static Bundle getArguments() {
        return sRunner != null ? sRunner.mArguments : null;
    }

    public static int getPassedCaseCount() {
        return sPassedCount;
    }

    public static int getFailedCaseCount() {
        return sFailedCount;
    }

    private void doRun() {
        print("Prepare test case ...");
        List<Class<?>> classes = scanTestClasses();
        // The count includes abstract classes, which the loop below skips.
        print("Found "+classes.size()+" test case");
        for (Class<?> cls : classes) {
            // After cancel(), the loop stops before the next class, and the current class still
            // finishes.
            if (sRunner == null) {
                break;
            }
            if (Modifier.isAbstract(cls.getModifiers())) {
                continue;
            }
            try {
                Method m = ReflectUtils.getDeclaredMethod(cls, "runTest", Class.class);
                // Each class gets a new instance, made with its public no-argument constructor,
                // that runs the tests of its own class.
                m.invoke(cls.getConstructor().newInstance(), cls);
            } catch (Throwable e) {
                // Any failure, including one rethrown from setUp or tearDown, ends the whole run.
                // The run thread prints it, and "Unit test done" is not printed.
                throw new RuntimeException(e);
            }
        }
    }

    private List<Class<?>> scanTestClasses() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        try {
            String tstClsName = TstCaseBase.class.getCanonicalName();
            ClassLoader cl = getClass().getClassLoader();
            // Lists every class name in the installed APK from its resource path.
            DexFile dex = new DexFile(TstEnv.getContext().getPackageResourcePath());
            Enumeration<String> entries = dex.entries();
            while (entries.hasMoreElements()) {
                String clsName = entries.nextElement();
                // Class.forName with initialize=true runs each class's static initializer. A class
                // that fails to load is printed and passed over; the scan goes on.
                if (clsName.startsWith("androidx.")) {
                    continue;
                }
                try {
                    Class<?> cls = Class.forName(clsName, true, cl);
                    if (isTestClass(cls, tstClsName)) {
                        classes.add(cls);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // If scanning throws, this close is skipped, but the classes found so far are still
            // returned.
            dex.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return classes;
    }

    /**
     * Walks up from the direct superclass, so TstCaseBase itself is not a test class. The result
     * is true when an ancestor has TstCaseBase's canonical name; for example, C extends B extends
     * TstCaseBase gives true on the second step.
     */
    private boolean isTestClass(Class<?> cls, String name) {
        while ((cls = cls.getSuperclass()) != null) {
            if (cls == Object.class) {
                return false;
            }
            if (TextUtils.equals(cls.getCanonicalName(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the runner, so a running loop stops at the next class, and print queues messages
     * until runTest is called again.
     */
    public static void cancel() {
        sRunner = null;
    }

    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_SUCCESS = 3;
    public static final int TYPE_FAIL    = 4;
    /**
     * A plain message, which is not counted.
     */
    public static void print(String msg) {
        print(msg, TYPE_MESSAGE);
    }

    public static void print(String msg, boolean succ) {
        print(msg, succ ? TYPE_SUCCESS : TYPE_FAIL);
    }
    /**
     * TYPE_SUCCESS and TYPE_FAIL add a prefix to the message and increase their counter by one,
     * and any other type passes the message unchanged.
     */
    public static void print(String msg, int type) {
        if (TYPE_SUCCESS == type) {
            msg = "[OK], " + msg;
            sPassedCount += 1;
        } else if (TYPE_FAIL == type) {
            msg = "[Fail], " + msg;
            sFailedCount += 1;
        }
        if (sRunner != null) {
            // Queued lines go out first and in order, so the printer sees them before the new
            // line.
            if (!sMessages.isEmpty()) {
                for (String m : sMessages) {
                    sRunner.mPrinter.onTstPrint(m);
                }
                sMessages.clear();
            }
            sRunner.mPrinter.onTstPrint(msg);
        } else {
            sMessages.add(msg);
        }
    }
}
