/*
 * Gives static access to two handlers: one on a lazily started background HandlerThread named
 * "tst.handler", and one on the main looper of the TstEnv context. Both are created on first use
 * with double-checked locking. init creates both early and must follow TstEnv.init, because the UI
 * handler needs that context. post and postUi run a task at once for a delay of zero or less, and
 * otherwise after the delay in milliseconds.
 */
package com.minovo.cmpt.testin.env;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class TstHandler {
    private static TstHandler sInstance = null;
    private final HandlerThread mThread = new HandlerThread("tst.handler");
    private final Handler mHandler;

    private TstHandler() {
        mThread.start();
        // getLooper waits until the started thread has its looper, so the handler is bound to the
        // background thread.
        mHandler = new Handler(mThread.getLooper());
    }

    public static Handler getHandler() {
        if (sInstance == null) {
            synchronized (TstHandler.class) {
                if (sInstance == null) {
                    sInstance = new TstHandler();
                }
            }
        }
        return sInstance.mHandler;
    }

    public static void init() {
        getHandler();
        getUiHandler();
    }

    /**
     * Returns 0 until the handler is first requested.
     */
    public static long getHandlerThreadId() {
        if (sInstance != null) {
            return sInstance.mThread.getThreadId();
        }
        return 0L;
    }

    /**
     * Stays null until the background thread exists, and this call does not create it.
     */
    public static Looper getLooper() {
        if (sInstance != null) {
            return sInstance.mThread.getLooper();
        }
        return null;
    }

    public static void removeCallback(Runnable b) {
        getHandler().removeCallbacks(b);
    }

    public static void post(Runnable b) {
        getHandler().post(b);
    }

    public static void post(Runnable b, long delay) {
        if (delay <= 0) {
            getHandler().post(b);
        } else {
            getHandler().postDelayed(b, delay);
        }
    }

    private static Handler sUiHandler = null;

    private static Handler getUiHandler() {
        if (sUiHandler == null) {
            synchronized (TstHandler.class) {
                if (sUiHandler == null) {
                    try {
                        // If the context is not set yet, this throws, the error is printed and the
                        // field stays null, so a later call tries again.
                        sUiHandler = new Handler(TstEnv.getContext().getMainLooper());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sUiHandler;
    }

    public static void postUi(Runnable b) {
        getUiHandler().post(b);
    }

    public static void postUi(Runnable b, long delay) {
        if (delay <= 0) {
            getUiHandler().post(b);
        } else {
            getUiHandler().postDelayed(b, delay);
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
