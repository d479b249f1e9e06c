package com.minovo.cmpt.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The project's logging and loading core. Logger hands it its lines and switches by event code:
 * 3/4/5/6 write a line at debug/info/warn/error priority, 99 sets the log root and process name,
 * 100/101 turn file logging on/off, 102/103 console logging on/off, 104 flushes the file, 105 asks
 * whether any logging is on, 106 sets the level, 107 turns both on (1) or off (0).
 */
public class CmnInitor {
    private static final int MODE_MTS = 2;
    private static final int EVENT_LOG_PATH = 4;

    private static boolean sEnabled = false;
    private static int sMode = 0;
    private static int sLevel = Log.DEBUG;
    private static boolean sConsole = false;
    private static File sLogFile = null;
    /** Used under the class lock only (logEvent is synchronized). */
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static Writer sWriter = null;

    /**
     * Console logging is on after init, so Logger's lines keep reaching logcat.
     */
    public static synchronized void init(ClassLoader loader, int mode) {
        sMode = mode;
        sConsole = true;
        sEnabled = true;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static boolean isModeMTS() {
        return sMode == MODE_MTS;
    }

    public static synchronized boolean logEvent(int code, Object arg1, Object arg2) {
        switch (code) {
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
                return write(code, String.valueOf(arg1), String.valueOf(arg2));
            case 99:
                sLogFile = new File(new File((String) arg1, "logs"), arg2 + ".log");
                return true;
            case 100:
                return openFile();
            case 101:
                closeFile();
                return true;
            case 102:
                sConsole = true;
                return true;
            case 103:
                sConsole = false;
                return true;
            case 104:
                return flushFile();
            case 105:
                return sWriter != null || sConsole;
            case 106:
                sLevel = (Integer) arg1;
                return true;
            case 107:
                sConsole = 1 == (Integer) arg1;
                if (sConsole) {
                    return openFile();
                }
                closeFile();
                return true;
            default:
                return false;
        }
    }

    /**
     * Event 4 answers the log file's path, null before Logger.init has set it.
     */
    public static synchronized Object handleEvent(int code, Object arg) {
        if (EVENT_LOG_PATH == code && sLogFile != null) {
            return sLogFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Adds a dex file to a BaseDexClassLoader (its hidden addDexPath). dexOptDir and dexType are
     * not needed by that call.
     */
    public static boolean loadDex(ClassLoader cl, String dexFile, String dexOptDir, int dexType) throws Exception {
        Method m = ReflectUtils.getDeclaredMethod(cl, "addDexPath", String.class);
        if (m == null) {
            return false;
        }
        m.invoke(cl, dexFile);
        return true;
    }

    /**
     * Adds a native library folder to a BaseDexClassLoader (its addNativePath).
     */
    public static boolean loadLib(ClassLoader cl, String libName, int libType) throws Exception {
        Method m = ReflectUtils.getDeclaredMethod(cl, "addNativePath", Collection.class);
        if (m == null) {
            return false;
        }
        List<String> paths = Collections.singletonList(libName);
        m.invoke(cl, paths);
        return true;
    }

    private static boolean write(int priority, String tag, String msg) {
        if (priority < sLevel) {
            return false;
        }
        if (sConsole) {
            Log.println(priority, tag, msg);
        }
        if (sWriter != null) {
            try {
                sWriter.write(sTimeFormat.format(new Date()) + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
            } catch (Throwable e) {
                closeFile();
                return false;
            }
        }
        return sConsole || sWriter != null;
    }

    private static boolean openFile() {
        if (sWriter != null) {
            return true;
        }
        if (sLogFile == null) {
            return false;
        }
        try {
            sLogFile.getParentFile().mkdirs();
            sWriter = new FileWriter(sLogFile, true);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean flushFile() {
        if (sWriter == null) {
            return false;
        }
        try {
            sWriter.flush();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void closeFile() {
        if (sWriter != null) {
            CmnUtils.closeQuietly(sWriter);
            sWriter = null;
        }
    }
}
