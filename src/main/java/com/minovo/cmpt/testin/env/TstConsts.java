/*
 * Holds the extra keys and values for test intents, and builds broadcast action names from the
 * package name. The Sub variant is chosen when the current process name ends with ":Sub".
 */
package com.minovo.cmpt.testin.env;

public class TstConsts {
    public static final String KEY_MSG = "tst-msg";
    public static final String KEY_FROM = "tst-from";
    public static final String KEY_TOKEN = "tst-token";
    public static final String KEY_TYPE = "tst-type";

    public static final String VALUE_UNITTEST = "tst-unittest";

    public static final int TYPE_CALL_UNIT_TEST = 1;
    /**
     * For example, package p in a sub process gives "p.ActionSubConsole", and in any other process
     * it gives "p.ActionConsole".
     */
    public static String getActionConsole() {
        if (TstEnv.isProcessSub()) {
            return TstEnv.getPackageName() + ".ActionSubConsole";
        }
        return TstEnv.getPackageName() + ".ActionConsole";
    }

    public static String getActionReceiver() {
        if (TstEnv.isProcessSub()) {
            return TstEnv.getPackageName() + ".ActionSubReceiver";
        }
        return TstEnv.getPackageName() + ".ActionReceiver";
    }
}
