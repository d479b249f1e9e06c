/*
 * Logging facade in which the D, I, W and E switches gate each level. A call is handed to the
 * installed ILoggerPrinter if there is one, otherwise to CmnInitor.logEvent when CmnInitor is
 * enabled, otherwise to android.util.Log. The file, console and all-mode setters can also replace
 * System.out and System.err with LoggerPrinter streams, which gather printed text into lines and
 * pass each line to Logger.e. The remaining methods format stack traces, hex values and byte dumps
 * into strings.
 */
package com.minovo.cmpt.utils;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Logger wrapper
 */
public class Logger {

	/**
	 * log tag
	 */
	private static final String TAG = CmnInitor.isModeMTS() ? "logmts" : "logapp";

	/**
	 * debug log switch, it could be reset by {@link Logger#reset}
	 */
	public static boolean D = BuildConfig.DEBUG;
	
	/**
	 * error log switch, it could be reset by {@link Logger#reset}
	 */
	public static boolean E = true;

	/**
	 * warn log switch, it could be reset by {@link Logger#reset}
	 */
	public static boolean W = true;

	/**
	 * info log switch, it could be reset by {@link Logger#reset}
	 */
	public static boolean I = false;

	/**
	 * ILoggerPrinter
	 */
	private static ILoggerPrinter ILP = null;

	/**
	 * Original System streams saved by invokeSystem; while either is non-null, redirection is in
	 * effect and a second enable does nothing.
	 */
	private static PrintStream mSysErr = null;
	private static PrintStream mSysOut = null;
	
	/**
	 * The process name has ':' replaced by '-', so "pkg:remote" becomes "pkg-remote", and it is
	 * passed with root to CmnInitor under event code 99.
	 */
	public static void init(final String pkg, final String root) {
		String name = OSUtils.getProcessName(pkg).replace(':', '-');
		
		// set Logger root
		CmnInitor.logEvent(99, root, name);
	}
	
	/**
	 * Leaves the info switch off.
	 */
	public static void reset(boolean _d, boolean _w, boolean _e) {
		reset(_d, false, _w, _e);
	}

	public static void reset(boolean _d, boolean _i, boolean _w, boolean _e) {
		D = _d;
		I = _i;
		W = _w;
		E = _e;
		// native log level: debug 3, info 4, warn 5, error 6, none 100
		final int level;
		// The level is the most verbose switch that is on, whatever the others are. For example,
		// _d false, _i false, _w true, _e false gives Log.WARN.
		if (_d) {
			level = Log.DEBUG;
		} else if (_i) {
			level = Log.INFO;
		} else if (_w) {
			level = Log.WARN;
		} else if (_e) {
			level = Log.ERROR;
		} else {
			level = 100;
		}
		// Hands the level derived above to CmnInitor under event code 106, so its output follows
		// the same switches.
		CmnInitor.logEvent(106, level, null);
	}
	
	public static void d(final String msg) {
		d(TAG, msg);
	}
	
	/**
	 * Checks the sinks in a fixed order: the ILoggerPrinter comes first, then CmnInitor, then
	 * android Log. Nothing is emitted when D is off. The w, i and e methods follow the same
	 * pattern.
	 */
	public static void d(final String tag, final String msg) {
		if (D) {
			if (ILP != null) {
				ILP.d(tag, msg);
			} else if (CmnInitor.isEnabled()) {
				CmnInitor.logEvent(Log.DEBUG, tag, msg);
			} else {
				Log.d(tag, msg);
			}
		}			
	}

	public static void w(final String tag, final String msg) {
		if (W) {
			if (ILP != null) {
				ILP.w(tag, msg);
			} else if (CmnInitor.isEnabled()) {
				CmnInitor.logEvent(Log.WARN, tag, msg);
			} else {
				Log.w(tag, msg);
			}
		}			
	}

	public static void w(final String msg) {
		w(TAG, msg);
	}

	public static void i(final String tag, final String msg) {
		if (I) {
			if (ILP != null) {
				ILP.i(tag, msg);
			} else if (CmnInitor.isEnabled()) {
				CmnInitor.logEvent(Log.INFO, tag, msg);
			} else {
				Log.i(tag, msg);
			}
		}			
	}

	public static void i(final String msg) {
		i(TAG, msg);
	}

	public static void e(final String msg) {
		e(TAG, msg);
	}
	public static void e(final String tag, final String msg) {
		if (E) {
			if (ILP != null) {
				ILP.e(tag, msg);
			} else if (CmnInitor.isEnabled()) {
				CmnInitor.logEvent(Log.ERROR, tag, msg);
			} else {
				Log.e(tag, msg);
			}
		}			
	}

	/**
	 * Unlike the string methods, this never routes through CmnInitor. Without a printer, the trace
	 * goes to System.err, which passes through LoggerPrinter if redirection is on. The target of
	 * an InvocationTargetException is printed separately.
	 */
	public static void e(final Throwable e) {
		if (E) {
			if (ILP != null) {
				ILP.throwable(e);
			} else {
				e.printStackTrace();
				if (e instanceof InvocationTargetException) {
					Throwable t = ((InvocationTargetException) e).getTargetException();
					if (t != null) {
						t.printStackTrace();
					}
				}
			}
		}			
	}

	/**
	 * Builds the message line, then one "Class.method(File:line)" line per frame. For an
	 * InvocationTargetException, the target's message and frames are added, or a marker line if
	 * the target is null.
	 */
	public static String getStackTrace(final Throwable e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage()).append('\n');
		getStackTrace(e.getStackTrace(), sb);
		if (e instanceof InvocationTargetException) {
			Throwable t = ((InvocationTargetException) e).getTargetException();
			if (t != null) {
				sb.append(t.getMessage()).append('\n');
				getStackTrace(t.getStackTrace(), sb);
			} else {
				sb.append("InvocationTargetException null\n");
			}
		}
		return sb.toString();
	}
	
	public static String getStackTrace(final StackTraceElement[] ste) {
		StringBuilder sb = new StringBuilder();
		getStackTrace(ste, sb);
		return sb.toString();
	}
	
	/**
	 * Native frames are skipped, so the output can have fewer lines than the array has elements.
	 */
	public static void getStackTrace(final StackTraceElement[] ste, StringBuilder sb) {
		for (StackTraceElement item:ste) {
			if (item.isNativeMethod()) {
				continue;
			}
			sb.append(item.getClassName());
			sb.append('.').append(item.getMethodName());
			sb.append('(').append(item.getFileName());
			sb.append(':').append(item.getLineNumber());
			sb.append(')');
			sb.append('\n');
		}
	}

    /**
     * On a 64-bit process, 0x1000 gives "0x0000000000001000"; on 32-bit the value is cut to an int
     * and gives "0x00001000".
     */
    public static String addrHex(long i) {
        if (OSUtils.is64Bit()) {
        	return longHex(i);
        } else {
        	return intHex((int)i);
        }
    }

	/**
	 * enter and leave bypass the printer and CmnInitor and always write to android Log when D is
	 * on.
	 */
	public static void enter(String tag, String method) {
		if (D) {
			Log.d(tag, method + " >>>");
		}
	}

	public static void leave(String tag, String method) {
		if (D) {
			Log.d(tag, method + " <<<");
		}
	}

	public static String longHex(long i) {
		return String.format("0x%016X", i);
	}

    public static String intHex(int i) {
    	return String.format("0x%08X", i);
    }

	/**
	 * A negative byte prints as its unsigned value, so (byte)-1 gives "FF".
	 */
	public static String byteHex(byte b) {
		return String.format("%02X", b);
	}
    
	/**
	 * Writes rows of 8 bytes, each row prefixed by the address of its first byte. For example, 10
	 * bytes at addr 0x100 give a full row at 0x100 ending in a newline, then a row at 0x108
	 * holding 2 bytes with no trailing newline. hexdump produces the same text.
	 */
	public static String dump(byte[] b, long addr) {
		StringBuffer digest = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			if (i % 8 == 0) {
				digest.append(addrHex(i+addr)).append(":");
			}
			digest.append(byteHex(b[i])).append(" ");
			if (i % 8 == 7) {
				digest.append("\n");
			}
		}
		return digest.toString();
	}

	public static String hexdump(byte[] b, long addr) {
		StringBuffer digest = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			if (i % 8 == 0) {
				digest.append(addrHex(i+addr)).append(":");
			}
			digest.append(byteHex(b[i])).append(" ");
			if (i % 8 == 7) {
				digest.append("\n");
			}
		}
		return digest.toString();
	}
	
	/**
	 * Enabling always redirects the System streams. Disabling restores them only if isEnable()
	 * then returns false. The result is CmnInitor's answer and does not reflect the redirection.
	 */
	public static boolean setFileMode(boolean enable) {
		boolean ret;
		if (enable) {
			ret = CmnInitor.logEvent(100, null, null);
			invokeSystem(enable);
		} else {
			ret = CmnInitor.logEvent(101, null, null);
			if (!isEnable()) {
				invokeSystem(enable);
			}
		}
		return ret;
	}

	public static boolean setConsoleMode(boolean enable) {
		boolean ret;
		if (enable) {
			ret = CmnInitor.logEvent(102, null, null);
			invokeSystem(enable);
		} else {
			ret = CmnInitor.logEvent(103, null, null);
			if (!isEnable()) {
				invokeSystem(enable);
			}
		}
		return ret;
	}
	
	public static boolean flush() {
		return CmnInitor.logEvent(104, null, null);
	}

	public static boolean isEnable() {
		return CmnInitor.logEvent(105, null, null);
	}

	public static String getLogPath() {
		return (String)CmnInitor.handleEvent(4, null);
	}
	
	/**
	 * Redirects or restores the System streams whatever CmnInitor returns.
	 */
	public static boolean setAllMode(boolean enable) {
		boolean ret = CmnInitor.logEvent(107, enable?1:0, null);
		invokeSystem(enable);
		return ret;
	}

	public static void printDir(String tag, String path) {
		printDir(tag, new File(path));
	}
	
	/**
	 * Walks the tree recursively and logs each file's path, last-modified time and size at error
	 * level. A path that is not a listable directory yields null and logs nothing.
	 */
	public static void printDir(String tag, File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					printDir(tag, file);
				} else {
					e(tag, file.getAbsolutePath() + ", " + file.lastModified() + ", " + file.length());
				}
			}
		}
	}
	
	/**
	 * The early return on enable keeps the saved originals from being overwritten with
	 * LoggerPrinter instances. Disable restores each stream separately and clears its saved copy.
	 */
	private static void invokeSystem(boolean enable) {
		if (enable) {
			if (mSysOut != null || mSysErr != null) {
				return;
			}
			mSysOut = System.out;
			mSysErr = System.err;
			System.setOut(new LoggerPrinter(FileDescriptor.out, false));
			System.setErr(new LoggerPrinter(FileDescriptor.err, true));
		} else {
			if (mSysOut != null) {
				System.setOut(mSysOut);
				mSysOut = null;
			}
			if (mSysErr != null) {
				System.setErr(mSysErr);
				mSysErr = null;
			}
		}
	}
    
    /**
     * The overridden print and println methods never write to the file descriptor; buffered text
     * ends up in Logger.e under the tag "System.out" or "System.err", so it appears only while E
     * is on.
     */
    private static class LoggerPrinter extends PrintStream {
    	
    	/**
    	 * Before appending, the buffer is flushed if the total would exceed this. For example, 700
    	 * buffered plus 100 incoming is 800, so the 700 are emitted first. A single piece longer
    	 * than 768 is still appended whole.
    	 */
    	final private static int MAX_LINE_LENGTH = 768;
    	
    	private final boolean mIsErr;
    	
    	private final StringBuilder mSB = new StringBuilder();

    	public LoggerPrinter(FileDescriptor fd, boolean isErr) {
    		super(new FileOutputStream(fd));
    		mIsErr = isErr;
    	}

    	@Override
    	public void print(boolean b) {
        	write2(b?"true":"false");
    	}

    	@Override
    	public void print(char c) {
    		write2(String.valueOf(c));
    	}

    	@Override
    	public void print(int i) {
    		write2(String.valueOf(i));
    	}

    	@Override
    	public void print(long l) {
    		write2(String.valueOf(l));
    	}

    	@Override
    	public void print(float f) {
    		write2(String.valueOf(f));
    	}

    	@Override
    	public void print(double d) {
    		write2(String.valueOf(d));
    	}

    	@Override
    	public void print(char[] s) {
    		write2(s);
    	}

    	@Override
    	public void print(String s) {
    		if (s == null) {
    			s = "null";
    		}
    		write2(s);
    	}
    	
    	@Override
    	public void print(Object obj) {
    		write2(String.valueOf(obj));
    	}

		@Override
		public void println() {
			newLine2();
		}
    	
    	@Override
    	public void println(boolean x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(char x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(int x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(long x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(float x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(double x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(char[] x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	@Override
    	public void println(String x) {
    		synchronized (this) {
    			print(x);
    			newLine2();
    		}
    	}

    	/**
    	 * The value is converted to a string before taking the lock, so its toString runs outside
    	 * it.
    	 */
    	@Override
    	public void println(Object x) {
    		String s = String.valueOf(x);
    		synchronized (this) {
    			print(s);
    			newLine2();
    		}
    	}

    	/**
    	 * The whole array is appended before it is scanned, so the first newline emits everything,
    	 * newline characters included.
    	 */
    	private void write2(final char[] buf) {
    		synchronized (this) {
    			if (MAX_LINE_LENGTH < mSB.length() + buf.length) {
    				newLine2();
    			}
    			mSB.append(buf);
    			for (char c:buf) {
    				if (c == '\n') {
    					newLine2();
    				}
    			}
    		}
    	}
    	
    	/**
    	 * Any newline inside the string causes one emit of the whole buffer, with the newline
    	 * characters kept. Text without a newline waits for println or the length cap.
    	 */
    	private void write2(final String s) {
    		synchronized (this) {
    			if (MAX_LINE_LENGTH < mSB.length() + s.length()) {
    				newLine2();
    			}
    			mSB.append(s);
    			if (s.indexOf('\n') >= 0) {
    				newLine2();
    			}
    		}
    	}

    	/**
    	 * The lock is re-entrant with the callers' locks. The buffer is cleared before logging, so
    	 * the emitted text is not sent twice.
    	 */
    	private void newLine2() {
    		synchronized (this) {
    			String s = mSB.toString();
    			mSB.setLength(0);
    			if (mIsErr) {
    				Logger.e("System.err", s);
    			} else {
    				Logger.e("System.out", s);
    			}
    		}
    	}
    	
    }
    
    /**
     * Receives log output in place of the default logger
     */
	public interface ILoggerPrinter {
		void d(String tag, String message);
		void i(String tag, String message);
		void e(String tag, String message);
		void w(String tag, String message);
		void throwable(Throwable e);
	}
	
	/**
	 * set the printer that receives log output in place of the default logger
	 * @param ilp the new ILoggerPrinter. set up null to resume
	 */
	public static void setLoggerPrinter(ILoggerPrinter ilp) {
		// The printer takes priority over CmnInitor and android Log for d, i, w, e and throwables,
		// but not for enter and leave.
		ILP = ilp;
	}
}
