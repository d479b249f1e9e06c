/*
 * Checks the test environment that the demo application sets up when it starts: TstEnv's context,
 * paths, process name and console broadcasts, TstHandler's worker and UI posting, and TstLogger's
 * mapping onto Logger. Most checks read static state that the application set during Robolectric's
 * start-up. One test calls init again for a sub process. Logger's printer is global, so the
 * capturing printer is cleared after each test.
 */
package com.minovo.cmpt.testin.env;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import com.minovo.cmpt.demo.main.VoicerApplication;
import com.minovo.cmpt.utils.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** TstEnv, TstHandler and TstLogger, as the demo app's start sets them going. */
@RunWith(RobolectricTestRunner.class)
public class TstEnvTest {

    @After
    public void tearDown() {
        // Logger keeps the printer statically, so a capturing printer left set would catch the
        // lines of later tests.
        Logger.setLoggerPrinter(null);
    }

    @Test
    public void initFromTheAppGivesPathsProcessAndConsole() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VoicerApplication);
        // This test never calls TstEnv.init, so identity with the Robolectric application shows
        // that the app's start already ran it.
        assertTrue(TstEnv.getContext() == app);
        assertEquals("com.minovo.cmpt.demo.fireyer", TstEnv.getPackageName());
        assertEquals(app.getApplicationInfo().dataDir, TstEnv.dataPath());
        assertEquals(app.getPackageResourcePath(), TstEnv.srcApk());
        assertEquals(app.getFilesDir().getAbsolutePath(), TstEnv.filePath());
        // The process name equals the package name, which is what makes this the main process and
        // not the sub one.
        assertEquals(TstEnv.getPackageName(), TstEnv.getProcessName());
        assertTrue(TstEnv.isProcessMain());
        assertFalse(TstEnv.isProcessSub());

        assertTrue(TstEnv.timeToString(0).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Two calls in a row must give different names.
        assertFalse(TstEnv.tempName().equals(TstEnv.tempName()));
        assertEquals(Environment.getExternalStorageDirectory() + "/ifma/tools/", TstEnv.getSdcardPath());

        TstEnv.printMessage("hello console");
        // Robolectric's shadow records each broadcast the application sent, so the console message
        // can be inspected without a receiver.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.minovo.cmpt.demo.fireyer.ActionConsole", sent.get(0).getAction());
        // The intent is limited to the app's own package.
        assertEquals(TstEnv.getPackageName(), sent.get(0).getPackage());
        assertEquals("hello console", sent.get(0).getStringExtra(TstConsts.KEY_MSG));
    }

    /** In the app's ':Sub' process, the running process's name counts, not the app's. */
    @Test
    public void initInTheSubProcessFindsItsName() {
        Application app = RuntimeEnvironment.getApplication();
        // The fake entry uses this process's own pid and uid so that it describes the running
        // process, and init then takes the ':Sub' name from it.
        RunningAppProcessInfo sub = new RunningAppProcessInfo(app.getPackageName() + ":Sub", Process.myPid(), null);
        sub.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(sub));
        // Calling init again replaces the static state set at start-up with the sub-process view.
        TstEnv.init(app);
        assertTrue(TstEnv.isProcessSub());
        assertFalse(TstEnv.isProcessMain());
        // The console action follows the process, so the sub process broadcasts on its own action.
        assertEquals("com.minovo.cmpt.demo.fireyer.ActionSubConsole", TstConsts.getActionConsole());
    }

    @Test
    public void handlerRunsWorkOnItsThreadAndOnTheUiThread() throws Exception {
        final CountDownLatch ran = new CountDownLatch(2);
        // The slots are written on the handler thread and read here only after the latch, whose
        // await makes those writes visible.
        final String[] where = new String[2];
        TstHandler.post(() -> {
            where[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        TstHandler.post(() -> {
            where[1] = Thread.currentThread().getName();
            ran.countDown();
        }, 20);
        // the delay runs on Robolectric's clock
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // The posted work runs on a separate real thread, so the test waits in real time.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("tst.handler", where[0]);
        assertEquals("tst.handler", where[1]);
        // getHandlerThreadId reports the same thread that the looper runs on.
        assertEquals(TstHandler.getLooper().getThread().getId(), TstHandler.getHandlerThreadId());

        final List<Boolean> ui = new ArrayList<>();
        TstHandler.postUi(() -> ui.add(TstHandler.isMainThread()), 500);
        TstHandler.postUi(() -> ui.add(TstHandler.isMainThread()));
        // idle runs only what is due now: the immediate post runs, and the 500 ms one waits.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ui.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Both UI posts ran on the main thread, the delayed one only after the clock moved on by
        // 500 ms.
        assertEquals("[true, true]", ui.toString());
    }

    @Test
    public void loggerReachesLogger() {
        final List<String> lines = new ArrayList<>();
        Logger.setLoggerPrinter(new Logger.ILoggerPrinter() {
            public void d(String tag, String message) { lines.add("d " + tag + " " + message); }
            public void i(String tag, String message) { lines.add("i " + tag + " " + message); }
            public void e(String tag, String message) { lines.add("e " + tag + " " + message); }
            public void w(String tag, String message) { lines.add("w " + tag + " " + message); }
            public void throwable(Throwable e) { lines.add("t " + e.getMessage()); }
        });
        TstLogger.e("T", "1");
        TstLogger.d("T", "2");
        TstLogger.w("T", "3");
        TstLogger.i("T", "4");
        TstLogger.w("T", new Exception("5"));
        // TstLogger.i arrives on Logger as a debug line, and w with a Throwable goes to throwable,
        // which keeps only the message.
        assertEquals("[e T 1, d T 2, w T 3, d T 4, t 5]", lines.toString());
    }
}
