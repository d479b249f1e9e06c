/*
 * Forwards test log calls to Logger when a flag is on, and the static initializer sets that flag
 * true. The Throwable overloads pass only the exception, not the tag. i writes at debug level
 * through Logger.d, and bundle writes a Bundle, or "null", as one debug line.
 */
package com.minovo.cmpt.testin.env;

import android.os.Bundle;

import com.minovo.cmpt.utils.Logger;

public class TstLogger {
    private static boolean Debug = false;

    static {
        Debug = true;
    }

    public static void e(String tag, String message) {
        if (Debug) {
            Logger.e(tag, message);
        }
    }

    public static void e(String tag, Throwable e) {
        if (Debug) {
            Logger.e(e);
        }
    }

    public static void d(String tag, String message) {
        if (Debug) {
            Logger.d(tag, message);
        }
    }

    public static void w(String tag, Throwable message) {
        if (Debug) {
            Logger.e(message);
        }
    }

    public static void w(String tag, String message) {
        if (Debug) {
            Logger.w(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (Debug) {
            Logger.d(tag, message);
        }
    }


    public static void bundle(String tag, Bundle b) {
        if (b != null) {
            // size() unparcels the bundle, so toString shows its contents.
            b.size();
        }
        d(tag, "bundle: " + (b == null ? "null" : b.toString()));
    }
}
