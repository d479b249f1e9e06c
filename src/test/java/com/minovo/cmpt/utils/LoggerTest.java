/*
 * Robolectric tests of Logger's file logging, its replaceable printer, its fallback to
 * android.util.Log and its hex, dump and stack-trace helpers. Logger is driven only through static
 * calls, so what one test sets carries into the next unless restore() puts it back after each
 * test. The first test routes lines to a log file under a temporary folder and checks which levels
 * reach it and that System.out is captured while file mode is on.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when the test object is built, so System.out can be handed back and compared after
     * file mode has replaced it.
     */
    private final PrintStream out = System.out;

    @After
    public void restore() {
        // All modes go off before System.out is put back, so the stream saved in out is what is
        // left in place.
        Logger.setAllMode(false);
        System.setOut(out);
        CmnInitor.logEvent(102, null, null);
        Logger.reset(true, false, true, true);
        // Clearing the printer lets later tests write through Logger's default path again.
        Logger.setLoggerPrinter(null);
    }

    @Test
    public void fileLoggingKeepsLinesAtOrAboveTheLevelAndCapturesSystemOut() throws Exception {
        // CmnInitor is set up with this class loader before Logger.init gets the package name and
        // log folder; the log path it reports must lie under the temporary folder.
        CmnInitor.init(getClass().getClassLoader(), 1);
        Logger.init("com.example", tmp.getRoot().getPath());
        String path = Logger.getLogPath();
        assertTrue(path.startsWith(tmp.getRoot().getPath()));

        assertTrue(Logger.setFileMode(true));
        assertTrue(Logger.isEnable());
        Logger.reset(false, false, true, true);
        Logger.D = true;
        Logger.I = true;
        Logger.d("T", "debug-line");
        Logger.i("T", "info-line");
        Logger.w("T", "warn-line");
        Logger.e("T", "error-line");
        // Text printed to System.out while file mode is on lands in the file under the tag
        // System.out at error level.
        System.out.println("captured-line");
        // flush must succeed here so the file holds every line before it is read back.
        assertTrue(Logger.flush());

        String text = FileUtils.readFile(path);
        assertFalse(text.contains("debug-line"));
        assertFalse(text.contains("info-line"));
        assertTrue(text.contains("W/T: warn-line"));
        assertTrue(text.contains("E/T: error-line"));
        assertTrue(text.contains("E/System.out: captured-line"));

        // Turning every mode off disables logging, makes flush report false, hands back the saved
        // System.out and stops writes to the file.
        Logger.setAllMode(false);
        assertFalse(Logger.isEnable());
        assertFalse(Logger.flush());
        assertTrue(System.out == out);
        Logger.e("T", "after-off");
        assertFalse(FileUtils.readFile(path).contains("after-off"));
    }

    @Test
    public void printerTakesOverAndInfoWithoutCoreGoesToLogI() throws Exception {
        final List<String> lines = new ArrayList<>();
        Logger.setLoggerPrinter(new Logger.ILoggerPrinter() {
            public void d(String tag, String message) { lines.add("d " + message); }
            public void i(String tag, String message) { lines.add("i " + message); }
            public void e(String tag, String message) { lines.add("e " + message); }
            public void w(String tag, String message) { lines.add("w " + message); }
            public void throwable(Throwable e) { lines.add("t " + e.getMessage()); }
        });
        // With a printer set, d, i and w reach it, and e(Throwable) goes to throwable() with the
        // exception's message.
        Logger.reset(true, true, true, true);
        Logger.d("T", "1");
        Logger.i("T", "2");
        Logger.w("T", "3");
        Logger.e(new Exception("4"));
        assertEquals("[d 1, i 2, w 3, t 4]", lines.toString());
        Logger.setLoggerPrinter(null);

        // sEnabled is forced false by reflection and put back in finally, so later tests see
        // CmnInitor as before; while it is false, i() goes to android.util.Log, which ShadowLog
        // records under the tag at INFO level.
        Field enabled = CmnInitor.class.getDeclaredField("sEnabled");
        enabled.setAccessible(true);
        boolean was = enabled.getBoolean(null);
        enabled.setBoolean(null, false);
        try {
            Logger.i("Info", "plain");
        } finally {
            enabled.setBoolean(null, was);
        }
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Info").get(0);
        assertEquals(Log.INFO, item.type);
    }

    @Test
    public void hexAndStackTraceHelpers() {
        // byteHex(-1) gives two upper-case digits with no sign extension. intHex pads to eight
        // digits after 0x. addrHex pads to the process's pointer width, so 0x100000010 keeps all
        // 16 digits on 64-bit and only its low 32 bits, 0x00000010, on 32-bit.
        assertEquals("FF", Logger.byteHex((byte) -1));
        assertEquals("0x0000000A", Logger.intHex(10));
        assertEquals(OSUtils.is64Bit() ? "0x0000000100000010" : "0x00000010", Logger.addrHex(0x100000010L));
        // Ten bytes from base 0x1000 make two lines, and the second begins at 0x1008, so each line
        // holds eight bytes and starts with its address and a colon.
        String dump = Logger.dump(new byte[10], 0x1000);
        assertEquals(2, dump.split("\n").length);
        assertTrue(dump.contains(Logger.addrHex(0x1008) + ":00 00 "));
        // The trace starts with the exception's message and a newline, followed by frames written
        // as class name, dot and method name.
        String trace = Logger.getStackTrace(new Exception("boom"));
        assertTrue(trace.startsWith("boom\n"));
        assertTrue(trace.contains(getClass().getName() + ".hexAndStackTraceHelpers("));
    }
}
