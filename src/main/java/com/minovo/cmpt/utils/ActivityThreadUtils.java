/*
 * Reaches the process's android.app.ActivityThread through reflection and exposes parts of it: its
 * handler, its table of activity client records, the bound application data, the loaded package,
 * and an app Context built from them. Most getters read a private field through ReflectUtils once
 * and keep it in a static field, and they chain: getActivityThread feeds getAppBindData, which
 * feeds getLoadedApk and getApplicationInfo, while getActivities backs every per-token lookup. A
 * weakly held current activity is set by setCurrentActivityToken and read by the getCurrent
 * methods. The static caches are not synchronized.
 */
package com.minovo.cmpt.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class ActivityThreadUtils {

    /**
     * The cached fields are set on the first successful read and then reused; a null result is not
     * kept, so that lookup is retried on the next call.
     */
    private static Object sAT = null;
    private static Class<?> sServiceManagerClass = null;
    private static Handler sATH = null;
    private static Object sABD = null;
    private static Map<IBinder, Object> sActivities = null;
    /**
     * Held weakly so remembering the current activity does not keep it from being
     * garbage-collected once it is destroyed.
     */
    private static WeakReference<Activity> sCurrActivity = null;
    private static String sCurrentInstructionSet = null;
    private static Context sCacheContext = null;

    public static Class<?> getServerManagerClass() {
        if (sServiceManagerClass == null) {
            sServiceManagerClass = ReflectUtils.findClass(null, "android.os.ServiceManager");
        }
        return sServiceManagerClass;
    }

    public static Object getActivityThread() {
        if (sAT == null) {
            try {
                // Tries the static currentActivityThread() first and falls back to the static
                // sCurrentActivityThread field only when that call threw or returned null.
                sAT = ReflectUtils.getDeclaredMethod("android.app.ActivityThread", "currentActivityThread").invoke(null);
            } catch (Throwable thr) {
                Logger.e(thr);
            }
            if (null == sAT) {
                sAT = ReflectUtils.getStaticFieldValue("android.app.ActivityThread", "sCurrentActivityThread");
            }
        }
        return sAT;
    }

    public static Object getAppBindData() {
        if (null == sABD) {
            Object at = getActivityThread();
            if (null != at) {
                // mBoundApplication holds the bind data whose info and appInfo fields getLoadedApk
                // and getApplicationInfo read.
                sABD = ReflectUtils.getFieldValue(at, "mBoundApplication");
            }
        }
        return sABD;
    }

    public static Handler getAtH() {
        if (null == sATH) {
            sATH = (Handler) ReflectUtils.getFieldValue(getActivityThread(), "mH");
        }
        return sATH;
    }

    public static Map<IBinder, Object> getActivities() {
        if (null == sActivities) {
            // The table maps an IBinder token to a client record; the lookups below use the token
            // they are given directly as the key.
            sActivities = (Map<IBinder, Object>) ReflectUtils.getFieldValue(getActivityThread(), "mActivities");
        }
        return sActivities;
    }

    public static Object getActivityClientRecord(Object windowToken) {
        try {
            // Logs and returns null when the table could not be read, and returns null when the
            // token is not in it.
            return getActivities().get(windowToken);
        } catch (Throwable e) {
            Logger.e(e);
            return null;
        }
    }

    public static void changeWindowFlags(int flags, boolean add) {
        // Changes the flags on the window of every activity record in the process, skipping
        // records whose window field is null.
        final Collection<Object> records = getActivities().values();
        for (Object record : records) {
            Window wind = (Window) ReflectUtils.getFieldValue(record, "window");
            if (null != wind) {
                if (add) {
                    wind.addFlags(flags);
                } else {
                    wind.clearFlags(flags);
                }
            }
        }
    }

    public static Window getWindow(Object windowToken) {
        return (Window) ReflectUtils.getFieldValue(getActivityClientRecord(windowToken), "window");
    }

    public static View getDecorView(Object windowToken) {
        final Window window = getWindow(windowToken);
        if (window == null) {
            return null;
        }
        // peekDecorView does not create the decor view, so this is null for a window whose decor
        // has not been built yet.
        return window.peekDecorView();
    }

    public static Activity getActivity(Object windowToken) {
        return (Activity) ReflectUtils.getFieldValue(getActivityClientRecord(windowToken), "activity");
    }

    public static Intent getActivityIntent(Object windowToken) {
        return (Intent) ReflectUtils.getFieldValue(getActivityClientRecord(windowToken), "intent");
    }

    public static boolean matchActivity(Object windowToken, String name) {
        Activity ac = getActivity(windowToken);
        return null != ac && TextUtils.equals(ac.getClass().getName(), name);
    }

    public static boolean matchActivitySimple(Object windowToken, String simpleName) {
        Activity ac = getActivity(windowToken);
        return null != ac && TextUtils.equals(ac.getClass().getSimpleName(), simpleName);
    }

    public static boolean matchActivityWithUnique(Object windowToken, String name) {
        Activity ac = getActivity(windowToken);
        // Compares name against CipherUtils.uniqueString of the class name, not against the class
        // name itself.
        return null != ac && TextUtils.equals(CipherUtils.uniqueString(ac.getClass().getName()), name);
    }

    public static void setCurrentActivityToken(Object windowToken) {
        if (null != sCurrActivity) {
            sCurrActivity.clear();
        }
        if (null != windowToken) {
            // When the token matches no record the reference holds null and getCurrentActivity
            // returns null; a null token clears the current activity entirely.
            sCurrActivity = new WeakReference<Activity>(getActivity(windowToken));
        } else {
            sCurrActivity = null;
        }
    }

    public static Activity getCurrentActivity() {
        if (null != sCurrActivity) {
            return sCurrActivity.get();
        }
        return null;
    }

    public static String getCurrentActivityName() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            return activity.getClass().getName();
        }
        return null;
    }

    public static Window getCurrentWindow() {
        Activity activity = getCurrentActivity();
        // A finishing activity yields null rather than its window.
        if (null != activity && !activity.isFinishing()) {
            return activity.getWindow();
        }
        return null;
    }

    public static String getCurrentInstructionSet() {
        try {
            // The result is cached once non-empty; getCurrentInstructionSet on VMRuntime is
            // static, hence invoke(null).
            if (TextUtils.isEmpty(sCurrentInstructionSet)) {
                Class<?> cls = Class.forName("dalvik.system.VMRuntime");
                Method curVMSetMtd = ReflectUtils.getDeclaredMethod(cls, "getCurrentInstructionSet");
                sCurrentInstructionSet = (String) curVMSetMtd.invoke(null);
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return sCurrentInstructionSet;
    }

    public static Application getApp() {
        // Read fresh on every call, unlike the cached getters above.
        return (Application) ReflectUtils.getFieldValue(getActivityThread(), "mInitialApplication");
    }

    public static boolean isAllActivityFinished() {
        try {
            final Map<?, ?> activities = getActivities();
            if (Logger.D) {
                // Logs the record count, or -1 when the table is unavailable, only when Logger.D
                // is set.
                Logger.e("isAllActivityFinished: " + (null != activities ? activities.size() : -1));
            }
            if (null != activities && activities.size() > 0) {
                Field fa = ReflectUtils.getDeclaredField("android.app.ActivityThread$ActivityClientRecord", "activity");
                for (Map.Entry<?, ?> entry : activities.entrySet()) {
                    try {
                        Activity activity = (Activity) fa.get(entry.getValue());
                        // A record whose activity cannot be read, including a null activity, is
                        // logged and skipped, so it counts as finished.
                        if (!activity.isFinishing()) {
                            return false;
                        }
                    } catch (Throwable thr) {
                        Logger.e(thr);
                    }
                }
            }
            // Reached when the table is null, empty, or every readable activity is finishing.
            return true;
        } catch (Throwable e) {
            Logger.e(e);
        }
        // Only a failure outside the per-record loop, such as the field lookup for activity, gives
        // false.
        return false;
    }

    public static Context createAppContext(boolean useCache) {
        // With useCache false a new context is always attempted; if the thread or package is null,
        // or the reflective call throws, sCacheContext is left as it was and that earlier value is
        // returned.
        if (null != sCacheContext && useCache) {
            return sCacheContext;
        }
        Object at = getActivityThread();
        Object la = getLoadedApk();
        if (null != at && null != la) {
            try {
                // The parameter types come from the runtime classes of the two objects, so the
                // lookup finds the method only when those are exactly its declared parameter
                // types.
                Method m = ReflectUtils.getDeclaredMethod(
                        "android.app.ContextImpl", "createAppContext", new Class[]{at.getClass(), la.getClass()});
                sCacheContext = (Context) m.invoke(null, at, la);
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        return sCacheContext;
    }

    public static void clearCacheContext() {
        // Makes the next createAppContext call build a new context even with useCache true.
        sCacheContext = null;
    }

    public static ApplicationInfo getApplicationInfo() {
        try {
            return (ApplicationInfo) ReflectUtils.getFieldValue(getAppBindData(), "appInfo");
        } catch (Throwable thr) {
            thr.printStackTrace();
            return null;
        }
    }

    public static Object getLoadedApk() {
        try {
            return ReflectUtils.getFieldValue(getAppBindData(), "info");
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return null;
    }

    /**
     * Message codes named after the kinds of message handled by the handler that getAtH returns;
     * the codes suffixed _9 form a separate small range starting at 0.
     */
    public final static int H_NONE_9 = 0;
    public final static int H_LAUNCH_ACTIVITY_9 = 1;
    public final static int H_RELAUNCH_ACTIVITY_9 = 2;
    public final static int H_NEW_INTENT_9 = 3;
    public final static int H_LAUNCH_ACTIVITY = 100;
    public final static int H_PAUSE_ACTIVITY = 101;
    public final static int H_PAUSE_ACTIVITY_FINISHING = 102;
    public final static int H_STOP_ACTIVITY_SHOW = 103;
    public final static int H_STOP_ACTIVITY_HIDE = 104;
    public final static int H_RESUME_ACTIVITY = 105;
    public final static int H_SEND_RESULT = 108;
    public final static int H_DESTROY_ACTIVITY = 109;
    public final static int H_NEW_INTENT = 112;
    public final static int H_RECEIVER = 113;
    public final static int H_CREATE_SERVICE = 114;
    public final static int H_SERVICE_ARGS = 115;
    public final static int H_BIND_SERVICE = 121;
    public final static int H_UNBIND_SERVICE = 122;
    public final static int H_ACTIVITY_CONFIGURATION_CHANGED = 125;
    public final static int H_RELAUNCH_ACTIVITY = 126;
    public final static int H_CLEAN_UP_CONTEXT = 119;
    public final static int H_DUMP_ACTIVITY = 136;
    public final static int H_ENABLE_JIT = 132;
    public final static int H_SCHEDULE_CRASH = 134;
    public final static int H_ON_NEW_ACTIVITY_OPTIONS = 146;
    public final static int H_EXECUTE_TRANSACTION = 159;
}
