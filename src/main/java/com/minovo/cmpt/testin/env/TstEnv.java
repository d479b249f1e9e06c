/*
 * Keeps the process-wide test environment in static fields. init stores the application context
 * and caches the package name, data dir, APK path and files dir, then starts TstHandler, CmnInitor
 * and Logger. The other methods read these caches, so init must run first; before it, getContext
 * and the path getters return null. The process name is resolved lazily and cached, and it drives
 * the Sub and main checks that TstConsts uses for action names.
 */
package com.minovo.cmpt.testin.env;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.minovo.cmpt.utils.CmnInitor;
import com.minovo.cmpt.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TstEnv {
    private static Context sContext;
    /**
     * Index 0 holds the package name, 1 the data dir, 2 the source APK path and 3 the files dir.
     */
    private static String[] sStrings = new String[4];
    private static int sTmpIndex = 0;
    private static String sSdcardPath = null;
    private static String sProcName = null;

    public static void init(Context context) {
        // Mode 1 is passed on to CmnInitor.init.
        init(context, 1);
    }

    public static void init(Context context, int mode) {
        // Falls back to the passed context when it has no application context.
        sContext = context.getApplicationContext();
        if (sContext == null) {
            sContext = context;
        }
        try {
            sStrings[0] = sContext.getPackageName();
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getPackageName(), 0);
            sStrings[1] = ai.dataDir;
            sStrings[2] = ai.sourceDir;
            sStrings[3] = getContext().getFilesDir().getAbsolutePath();
            // Not ai.processName, the main process's name: getProcessName looks this one up.
            sProcName   = null;
        } catch (Throwable e) {
            // A failed package lookup is rethrown unchecked, so init stops before the handler and
            // logger setup.
            throw new RuntimeException(e);
        }
        // Runs after the caches are filled, because TstHandler.init builds the UI handler from
        // getContext.
        TstHandler.init();
        CmnInitor.init(context.getClassLoader(), mode);
        // Logger receives the package name and the data dir.
        Logger.init(sStrings[0], sStrings[1]);
    }


    public static Context getContext() {
        return sContext;
    }

    public static String getPackageName() {
        return sStrings[0];
    }

    public static String dataPath() {
        return sStrings[1];
    }

    public static String srcApk() {
        return sStrings[2];
    }

    public static String filePath() {
        return sStrings[3];
    }

    /**
     * Joins the current milliseconds and a per-process counter, so two names made within one
     * millisecond still differ. For example, the third call at 1000 ms gives "10003".
     */
    public static String tempName() {
        sTmpIndex++;
        return String.format("%d%d",
                System.currentTimeMillis(), sTmpIndex);
    }

    public static String timeToString(long ts) {
        // A new formatter is made on each call, so no formatter is shared between threads.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        return timeFormat.format(new Date(ts));
    }

    public static String getSdcardPath() {
        // The path is built once and cached, and the directory is created on that first call.
        if (sSdcardPath == null) {
            sSdcardPath = Environment.getExternalStorageDirectory() + "/ifma/tools/";
            new File(sSdcardPath).mkdirs();
        }
        return sSdcardPath;
    }

    public static void printMessage(String msg) {
        try {
            Intent i = new Intent(TstConsts.getActionConsole());
            i.setPackage(getPackageName());
            i.putExtra(TstConsts.KEY_MSG, msg);
            getContext().sendBroadcast(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String getProcessName() {
        // Looks the name up in three steps and caches the first non-empty result: the running
        // process entry with this pid and uid, then /proc/self/cmdline, then the package name.
        if (TextUtils.isEmpty(sProcName)) {
            try {
                int pid = android.os.Process.myPid();
                int uid = android.os.Process.myUid();
                ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Any failure here, including a null process list, is swallowed, and the cmdline
                // fallback runs next.
                for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.uid == uid && process.pid == pid) {
                        sProcName = process.processName;
                        TstLogger.e("ZEnv", "sProcName: " + sProcName);
                    }
                }
            } catch (Throwable e) {
            }
            if (TextUtils.isEmpty(sProcName)) {
                InputStream in = null;
                try {
                    in = new FileInputStream("/proc/self/cmdline");
                    // The cmdline holds the name up to the first zero byte, and at most 256 bytes
                    // are read.
                    byte[] buffer = new byte[256];
                    int len = in.read(buffer);
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            if (buffer[i] == 0) {
                                len = i;
                                break;
                            }
                            // A name read here such as "p:Sub" becomes "p-Sub".
                            if (':' == buffer[i]) {
                                buffer[i] = '-';
                            }
                        }
                        sProcName = new String(buffer, 0, len, "UTF-8");
                    }
                } catch (Throwable e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable e) {
                        }
                    }
                }
                if (TextUtils.isEmpty(sProcName)) {
                    sProcName = getPackageName();
                }
            }
        }
        return sProcName;
    }

    public static boolean isProcessSub() {
        // Matches a process name such as "p:Sub".
        return getProcessName().endsWith(":Sub");
    }

    public static boolean isProcessMain() {
        // The main process carries the bare package name.
        return TextUtils.equals(getProcessName(), getPackageName());
    }
}
