/*
 * Answers questions about the running process and device through static methods, mostly via
 * reflection into hidden framework classes. CPU platform, pid, uid and process name are computed
 * on the first call and kept in static fields, where 0 or an empty name means not yet computed.
 * getLaunchType and getLaunchActivityIntent inspect the pending messages of the object returned by
 * ActivityThreadUtils.getAtH to tell what made the process start. The remaining helpers unwrap or
 * rewrap ParceledListSlice lists, list storage volume paths, check whether a pid is running and
 * pick a readable APK path. Most of them catch every Throwable and fall back to a sentinel or
 * null.
 */
package com.minovo.cmpt.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OSUtils {
    public static boolean is64Bit() {
        // True for both 64-bit platform codes, so an x86_64 process counts as 64-bit just as an
        // arm64 one does.
        return PROC_PLATFORM_ARM_64 == getProcessPlatform() || PROC_PLATFORM_X86_64 == getProcessPlatform();
    }

    public static boolean isArmCPU() {
        // True for arm32 or arm64 processes; both x86 codes give false.
        return PROC_PLATFORM_ARM_64 == getProcessPlatform() || PROC_PLATFORM_ARM_32 == getProcessPlatform();
    }

    /**
     * Reports whether any ABI in the device list for the requested word size begins with "arm", as
     * "arm64-v8a" and "armeabi-v7a" do; an empty list gives false.
     */
    private static boolean isPlatformArm(boolean is64) {
        String[] cpuAbis = is64 ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        final int cpuAbisLen = cpuAbis.length;
        for (int i = 0; i < cpuAbisLen; i++) {
            if (cpuAbis[i].startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Platform codes start at 1, so 0 in sProcType can mean not yet computed.
     */
    public static final int PROC_PLATFORM_ARM_32 = 1;
    public static final int PROC_PLATFORM_ARM_64 = 2;
    public static final int PROC_PLATFORM_X86_32 = 3;
    public static final int PROC_PLATFORM_X86_64 = 4;

    /**
     * Cached result of getProcessPlatform; it stays 0 until the first call fills it.
     */
    private static int sProcType = 0;
    public static int getProcessPlatform() {
        if (0 >= sProcType) {
            // Bitness comes from the process, not the device: a 32-bit process on a 64-bit device
            // checks only the 32-bit ABI list and gets an ARM_32 or X86_32 code.
            if (android.os.Process.is64Bit()) {
                sProcType = (isPlatformArm(true)) ? PROC_PLATFORM_ARM_64 : PROC_PLATFORM_X86_64;
            } else {
                sProcType = (isPlatformArm(false)) ? PROC_PLATFORM_ARM_32 : PROC_PLATFORM_X86_32;
            }
        }
        return sProcType;
    }

    /**
     * Reads two system properties through the hidden SystemProperties.get: a VM name containing
     * "lemur" (case ignored), or any non-blank ro.yunos.version, gives true. Any reflection
     * failure yields false.
     */
    public static boolean isYunOS() {
        try {
            Method method = ReflectUtils.getDeclaredMethod("android.os.SystemProperties", "get", String.class);
            String version = (String) method.invoke(null, "java.vm.name");
            if (null != version) {
                version = version.toLowerCase();
                if (version.contains("lemur")) {
                    return true;
                }
            }
            version = (String) method.invoke(null, "ro.yunos.version");
            if (null != version) {
                version = version.trim();
                if (0 < version.length()) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }


    /**
     * Zero marks these as not yet fetched; getPid and getUid fill them on first use.
     */
    private static int sPid = 0;
    private static int sUid = 0;
    /**
     * Null or empty means the name is still unknown, so the next call reads /proc again.
     */
    private static String sProcName = null;

    public static int getPid() {
        if (0 == sPid) {
            sPid = android.os.Process.myPid();
        }
        return sPid;
    }
    public static int getUid() {
        if (0 == sUid) {
            sUid = android.os.Process.myUid();
        }
        return sUid;
    }
    public static String getProcessName() { return getProcessName(null); }
    /**
     * Reads the command line of the current process, whose first NUL-terminated argument is the
     * process name, and caches it.
     */
    public static String getProcessName(String def) {
        if (TextUtils.isEmpty(sProcName)) {
            InputStream in = null;
            try {
                in = new FileInputStream("/proc/self/cmdline");
                // Only the first 256 bytes are read, so a longer name is cut at that length.
                byte[] buffer = new byte[256];
                int len = in.read(buffer);
                if (len > 0) {
                    // Stops at the first NUL: for the bytes "app:remote\0..." len becomes 10 and
                    // the name is "app:remote".
                    for (int i = 0; i < len; i++) {
                        if (buffer[i] == 0) {
                            len = i;
                            break;
                        }
                    }
                    sProcName = new String(buffer, 0, len, "UTF-8");
                }
            } catch (Throwable ignore) { }
            // Runs after the try, so the stream is closed on both success and failure; in is still
            // null when the open itself failed.
            CmnUtils.closeQuietly(in);
            if (TextUtils.isEmpty(sProcName)) {
                // A non-empty def is cached like a real name, and later calls return it without
                // rereading. A null or empty def leaves the cache empty, so the next call retries.
                sProcName = def;
            }
        }
        return sProcName;
    }


    /**
     * Result codes of getLaunchType; NONE is returned only when the check itself fails.
     */
    public static final int LAUNCH_TYPE_NONE      = 0;
    public static final int LAUNCH_TYPE_ACTIVITY  = 1;
    public static final int LAUNCH_TYPE_RECEIVER  = 2;
    public static final int LAUNCH_TYPE_SERVICE   = 3;
    public static final int LAUNCH_TYPE_PROVIDER  = 4;
    public static final int LAUNCH_TYPE_SINGLE    = 32;

    /**
     * Each constant equals the API level named in it, for comparison with Build.VERSION.SDK_INT.
     */
    public static final int ENV_SDK_INT_P_28_9   = 28;
    public static final int ENV_SDK_INT_Q_29_10  = 29;
    public static final int ENV_SDK_INT_R_30_11  = 30;
    public static final int ENV_SDK_INT_S_31_12  = 31;
    public static final int ENV_SDK_INT_S_32_12_1= 32;
    public static final int ENV_SDK_INT_T_33_13  = 33;
    public static final int ENV_SDK_INT_U_34_14  = 34;
    public static final int ENV_SDK_INT_V_35_15  = 35;

    /**
     * 判定启动类型
     */
    public static int getLaunchType() {
        // Stays NONE only when the reflection below throws.
        int type = LAUNCH_TYPE_NONE;

        try {
            Object /*H*/ atH = ActivityThreadUtils.getAtH();
            Method method = ReflectUtils.getDeclaredMethod(atH, "hasMessages", int.class);
            Boolean check = null;
            // Before Android P an activity start arrives as its own launch message; from P on it
            // arrives inside a transaction message, so the queried code depends on the SDK.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                check = (Boolean) method.invoke(atH, ActivityThreadUtils.H_LAUNCH_ACTIVITY);
            } else {
                check = (Boolean) method.invoke(atH, ActivityThreadUtils.H_EXECUTE_TRANSACTION);
            }
            // Checks run in the order activity, service, receiver, so the earlier kind wins when
            // several kinds are queued.
            if (null != check && check.booleanValue()) {
                type = LAUNCH_TYPE_ACTIVITY;
            } else {
                check = (Boolean) method.invoke(atH, ActivityThreadUtils.H_CREATE_SERVICE);
                if (null != check && check.booleanValue()) {
                    type = LAUNCH_TYPE_SERVICE;
                } else {
                    check = (Boolean) method.invoke(atH, ActivityThreadUtils.H_RECEIVER);
                    if (null != check && check.booleanValue()) {
                        type = LAUNCH_TYPE_RECEIVER;
                    } else {
                        // When none of the three messages is pending, the start is attributed to a
                        // content provider by elimination.
                        type = LAUNCH_TYPE_PROVIDER;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(e);
        }

        return type;
    }

    /**
     * Walks the pending message list of the queue held by the object from getAtH. Returns the
     * Intent of the first LaunchActivityItem in the first transaction message, or null.
     */
    public static Intent getLaunchActivityIntent() {
        Intent intent = null;

        Object atH = ActivityThreadUtils.getAtH();
        Object mQueue = ReflectUtils.getFieldValue(atH, "mQueue");
        Object mNextMsg = ReflectUtils.getFieldValue(mQueue, "mMessages");
        // Messages form a singly linked list through their next field, starting at the queue's
        // mMessages head.
        while (null != mNextMsg) {
            Message msg = (Message) mNextMsg;
            if (msg.what == ActivityThreadUtils.H_EXECUTE_TRANSACTION) {
                Object mActivityCallbacks = ReflectUtils.getFieldValue(msg.obj, "mActivityCallbacks");
                if (mActivityCallbacks instanceof ArrayList) {
                    for (Object cb : (ArrayList<Object>) mActivityCallbacks) {
                        // Matched by class-name suffix, since the item class is not referenced
                        // directly.
                        if (cb.getClass().getName().endsWith(".LaunchActivityItem")) {
                            intent = ((Intent)ReflectUtils.getFieldValue(cb, "mIntent"));
                            break;
                        }
                    }
                }
                // Only the first transaction message is inspected; if it carries no launch item,
                // the result stays null even when a later message has one.
                break;
            } else {
                mNextMsg = ReflectUtils.getFieldValue(mNextMsg, "next");
            }
        }
        return intent;
    }

    /**
     * Returns pid when a running process with both this uid and this pid is listed, 0 when none
     * matches or the list is null or empty, and -9 when the lookup throws.
     */
    public static int checkPidActive(Context context, int uid, int pid) {
        try {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> ll = am.getRunningAppProcesses();
            if (null != ll && 0 < ll.size()) {
                for (ActivityManager.RunningAppProcessInfo l : ll) {
                    if (uid == l.uid && pid == l.pid) {
                        return pid;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(e);
            return -9;

        }
        return 0;
    }

    /**
     * Returns the inner list of a ParceledListSlice through its getList method and casts any other
     * object to a List. Null passes through as null; a non-List object fails the cast, is logged
     * and gives null.
     */
    public static List<Object> getParcelList(Object parcels) {
        try {
            Class<?> slice = ReflectUtils.findClass("android.content.pm.ParceledListSlice");
            if (null != slice && slice.isInstance(parcels)) {
                Method method = ReflectUtils.getDeclaredMethod(slice, "getList");
                return (List<Object>) method.invoke(parcels);
            } else {
                return (List<Object>) parcels;
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Inverse of getParcelList. For a ParceledListSlice the inner mList field is replaced in place
     * and the same slice is returned, so callers hand back the original wrapper; for a plain list
     * the new list itself is returned.
     */
    public static Object setParcelableList(Object parcels, List<Object> newList) {
        if (null == parcels) {
            return null;
        }
        try {
            Class<?> slice = ReflectUtils.findClass("android.content.pm.ParceledListSlice");
            if (null != slice && slice.isInstance(parcels)) {
                ReflectUtils.setFieldValue(parcels, "mList", newList);
                return parcels;
            } else {
                return newList;
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Lists the path of every storage volume from the hidden getVolumeList, in the order the
     * system returns them. Any failure, or having no volumes, gives null without logging.
     */
    public static String[] getSdcardPaths(Context ctx) {
        try {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            Method m = ReflectUtils.getDeclaredMethod(sm, "getVolumeList");
            StorageVolume[] vv = (StorageVolume[]) m.invoke(sm);
            if (null != vv && 0 != vv.length) {
                Class<?> cls = Class.forName("android.os.storage.StorageVolume");
                Method pp = ReflectUtils.getDeclaredMethod(cls, "getPath");
                List<String> ls = new ArrayList<String>();
                for (StorageVolume v : vv) {
                    ls.add((String) pp.invoke(v));
                }
                if (ls.size() > 0) {
                    return ls.toArray(new String[ls.size()]);
                }
            }
        } catch (Throwable e) {

        }
        return null;
    }
    /**
     * Same lookup as getSdcardPaths; the only difference is that a failure prints a stack trace
     * before null is returned.
     */
    public static String[] getStorageList(Context ctx) {
        String[] paths = null;

        try {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            Method m = ReflectUtils.getDeclaredMethod(sm, "getVolumeList");
            StorageVolume[] vv = (StorageVolume[]) m.invoke(sm);
            if (null != vv && 0 < vv.length) {
                Class<?> cls = Class.forName("android.os.storage.StorageVolume");
                Method pp = ReflectUtils.getDeclaredMethod(cls, "getPath");
                List<String> ls = new ArrayList<String>();
                for (StorageVolume v : vv) {
                    ls.add((String) pp.invoke(v));
                }
                if (ls.size() > 0) {
                    paths = ls.toArray(new String[ls.size()]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return paths;
    }

    /**
     * Prefers sourceDir when this process can read that file, otherwise falls back to
     * publicSourceDir without checking it; a null ai gives null.
     */
    public static String getApkSourceFile(ApplicationInfo ai) {
        if (null != ai) {
            if (null != ai.sourceDir && new File(ai.sourceDir).canRead()) {
                return ai.sourceDir;
            } else {
                return ai.publicSourceDir;
            }
        }
        return null;
    }
}
