/*
 * Tests ShellUtils running one command or several lines through a shell, collecting stdout and
 * stderr separately, with lines joined by newlines and no trailing newline. A printer callback can
 * claim lines so they stay out of the output, and a command that cannot run yields null.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShellUtilsTest {

    @Test
    public void runsCommandsAndScriptsCollectingBothStreams() {
        ShellUtils.ShellResult r = ShellUtils.execute("echo one two");
        assertEquals("one two", r.getOutput());
        assertFalse(r.hasErrput());

        r = ShellUtils.executes("echo a", "echo b", "echo oops >&2");
        assertEquals("a\nb", r.getOutput());
        assertEquals("oops", r.getErrput());

        final List<String> taken = new ArrayList<>();
        // Lines for which onPrinterInput returns true stay out of the output, so "take" goes to
        // the list and only "keep" is left.
        r = ShellUtils.execute(new String[]{"echo keep", "echo take"}, new ShellUtils.IShellPrinter() {
            @Override
            public boolean onPrinterInput(String msg) {
                return msg.startsWith("take") && taken.add(msg);
            }

            @Override
            public boolean onPrinterError(String msg) {
                return false;
            }
        });
        assertEquals("keep", r.getOutput());
        assertEquals("[take]", taken.toString());

        assertNull(ShellUtils.execute("/no/such/command"));
    }

    /** 200 KB on stderr before the first stdout line: more than its pipe holds. */
    @Test
    public void muchOnStderrBeforeStdoutDoesNotHang() throws Exception {
        // Run on its own thread with a 30 s limit, so a blocked pipe fails the test instead of
        // hanging it; passing needs stderr to be read while stdout is still being waited on.
        Future<ShellUtils.ShellResult> run = Executors.newSingleThreadExecutor().submit(() ->
                ShellUtils.executes("head -c 200000 /dev/zero | tr '\\0' x >&2", "echo out"));
        ShellUtils.ShellResult r = run.get(30, TimeUnit.SECONDS);
        assertEquals("out", r.getOutput());
        // tr turns the 200000 zero bytes into x with no newline, so the error text is exactly
        // 200000 characters.
        assertEquals(200000, r.getErrput().length());
    }
}
