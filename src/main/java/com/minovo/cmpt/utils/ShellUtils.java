/*
 * Runs shell commands in a child process and gathers what they print. Each execute variant starts
 * a process, either by handing one command line straight to Runtime.exec or by starting sh or su
 * and feeding it one line per array element followed by exit, then passes the process to
 * doExecute. doExecute reads stdout on the calling thread and stderr on a second thread, lets an
 * optional IShellPrinter claim lines, stores the rest in a ShellResult and waits for the process.
 * Every public entry returns null when any step throws, and destroys the process once the result
 * is built.
 */
package com.minovo.cmpt.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellUtils {

    /**
     * Optional line hook: returning true from either method consumes the line so it is not stored
     * in the ShellResult, while false lets it be stored.
     */
    public static interface IShellPrinter {
        boolean onPrinterInput(String msg);
        boolean onPrinterError(String msg);
    }

    /**
     * Collects stdout and stderr lines in two separate buffers, each line followed by a newline.
     */
    public static class ShellResult {
        private final StringBuilder mOutSB = new StringBuilder();
        private final StringBuilder mErrSB = new StringBuilder();

        public boolean hasOutput() {
            return mOutSB.length() > 0;
        }
        public String getOutput() {
            return mOutSB.toString();
        }

        public boolean hasErrput() {
            return mErrSB.length() > 0;
        }
        public String getErrput() {
            return mErrSB.toString();
        }

        public void addOutput(String msg) {
            mOutSB.append(msg).append('\n');
        }

        public void addErrput(String msg) {
            mErrSB.append(msg).append('\n');
        }

        /**
         * Strips the one trailing newline that the last add left behind, so lines "a" and "b"
         * stored as "a\nb\n" read back as "a\nb"; each call drops one more character, so it
         * belongs after the last add and only once.
         */
        public void done() {
            int l = mOutSB.length();
            if (l > 0) {mOutSB.setLength(l-1);}
            l = mErrSB.length();
            if (l > 0) {mErrSB.setLength(l-1);}
        }

        /**
         * Writes stderr before stdout, both at error level, and writes nothing for an empty
         * buffer.
         */
        public void logger(String tag) {

            if (hasErrput()) {
                Logger.e(tag, "err: " + getErrput());
            }

            if (hasOutput()) {
                Logger.e(tag, "out: " + getOutput());
            }
        }
    }

    ///////////////////////////// normal /////////////////////////////
    /**
     * execute cmd like : /system/bin/rm -rf xxx
     *
     * @param cmd cmd
     * @return run result  null means exception interrupt !
     */
    public static ShellResult execute(String cmd) {
        return ShellUtils.execute(cmd, null);
    }

    /**
     * Runtime.exec splits the string on whitespace and runs it without a shell, so pipes,
     * redirection and quoting are not interpreted; the process is destroyed in finally after
     * doExecute has already read it to the end.
     */
    public static ShellResult execute(String cmd, final IShellPrinter callback) {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(cmd);
            return ShellUtils.doExecute(process, callback);

        } catch (Throwable thr) {
            Logger.e(thr);

        } finally {
            if (null != process) {try {process.destroy();} catch (Throwable ig) {}}
        }

        return null;
    }

    ///////////////////////////// normal with args  /////////////////////////////
    /**
     * execute cmd like : rm -rf xxx
     *
     * @param cmd cmd
     * @return run result  null means exception interrupt !
     */
    public static ShellResult execute(String[] cmd) {
        return ShellUtils.execute(cmd, null);
    }

    /**
     * A leading "su" element selects su as the interpreter and is not itself written; every other
     * element becomes one line on the shell's stdin, so {"su", "id"} runs id under su. An empty
     * array throws on cmd[0] and ends in null.
     */
    public static ShellResult execute(String[] cmd, final IShellPrinter callback) {
        Process process = null;
        DataOutputStream os = null;

        try {
            int idx = 0;
            String pre = "sh";
            if ("su".equals(cmd[0])) {
                idx++;
                pre = "su";
            }

            process = Runtime.getRuntime().exec(pre);
            os = new DataOutputStream(process.getOutputStream());

            for (; idx<cmd.length; ++idx) {
                // getBytes uses the platform default charset; the exit line written after the loop
                // lets the shell end, so doExecute's reads reach end of stream.
                os.write(cmd[idx].getBytes());
                os.writeBytes("\n");
            }
            os.writeBytes("exit\n");
            os.flush();

            return ShellUtils.doExecute(process, callback);
        } catch (Throwable thr) {
            Logger.e(thr);
        } finally {
            CmnUtils.closeQuietly(os);
            if (null != process) {try {process.destroy();} catch (Throwable ig) {}}
        }
        return null;
    }

    /**
     * Same feeding as execute(String[]) but with no printer, so every line lands in the
     * ShellResult.
     */
    public static ShellResult executes(String... cmd) {
        Process process = null;
        DataOutputStream os = null;

        try {
            int idx = 0;
            String pre = "sh";
            if ("su".equals(cmd[0])) {
                idx++;
                pre = "su";
            }

            process = Runtime.getRuntime().exec(pre);
            os = new DataOutputStream(process.getOutputStream());

            for (; idx<cmd.length; ++idx) {
                os.write(cmd[idx].getBytes());
                os.writeBytes("\n");
            }
            os.writeBytes("exit\n");
            os.flush();

            return ShellUtils.doExecute(process, null);
        } catch (Throwable thr) {
            Logger.e(thr);
        } finally {
            CmnUtils.closeQuietly(os);
            if (null != process) {try {process.destroy();} catch (Throwable ig) {}}
        }
        return null;
    }

    /**
     * Reads both streams to their end, then waits for the process; returns null if any read or the
     * wait throws.
     */
    private static ShellResult doExecute(Process process, IShellPrinter callback) {

        BufferedReader br = null;
        BufferedReader brn = null;
        ShellResult shellResult;

        try {
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            brn = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            shellResult = new ShellResult();

            String line;

            // stderr is drained on its own thread while stdout is read, so a command that fills
            // the stderr pipe first can't block; its lines are handed on after stdout's.
            final List<String> errLines = new ArrayList<>();
            final BufferedReader errReader = brn;
            Thread errThread = new Thread(() -> {
                try {
                    String err;
                    while ((err = errReader.readLine()) != null) {
                        errLines.add(err);
                    }
                } catch (Throwable thr) {
                    Logger.e(thr);
                }
            });
            errThread.start();
            while ((line = br.readLine()) != null) {
                // A printer that returns true keeps the line out of the result.
                if (null != callback && callback.onPrinterInput(line)) {
                    continue;
                }
                shellResult.addOutput(line);
            }

            // join makes the reader thread's additions to errLines visible here, and stderr lines
            // reach the printer only after all of stdout has been handled.
            errThread.join();
            for (String err : errLines) {
                if (null != callback && callback.onPrinterError(err)) {
                    continue;
                }
                shellResult.addErrput(err);
            }
            process.waitFor();
            shellResult.done();

            return shellResult;
        } catch (Throwable thr) {
            Logger.e(thr);
        } finally {
            CmnUtils.closeQuietly(br);
            CmnUtils.closeQuietly(brn);
        }
        return null;
    }

}
