/*
 * Holds string key constants: one for a message, one for a code, four for input arguments and two
 * for output arguments.
 */
package com.minovo.cmpt.demo.module;

public final class Consts {

    public static final String KEY_MSG = "key-msg";
    public static final String KEY_CODE = "key-code";
    public static final String KEY_IN_ARG1 = "key-in-arg1";
    public static final String KEY_IN_ARG2 = "key-in-arg2";
    public static final String KEY_IN_ARG3 = "key-in-arg3";
    public static final String KEY_IN_ARG4 = "key-in-arg4";
    public static final String KEY_OUT_ARG1 = "key-out-arg1";
    public static final String KEY_OUT_ARG2 = "key-out-arg2";

}
