/*
 * Dumps class structure to the Android log through reflection. printClass logs a class's declared
 * fields and methods, then optionally its superclass chain and its public member classes, and
 * passes each line to an optional per-call callback. printStub pairs each public method of an
 * interface with the int value of the same-named TRANSACTION_ static field on its nested $Stub
 * class. It sorts the pairs by that value, logs them and hands each one to a static callback that
 * setCallback installs for all later calls. Failures are caught and logged instead of thrown.
 */
package com.minovo.cmpt.testin.utils;

import android.text.TextUtils;
import android.util.Log;

import com.minovo.cmpt.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TstClassPrinter {
    private final static String TAG = "TstClassPrinter";

    public static void printClass(String clsName, boolean withSuper) {
        printClass(clsName, withSuper, null);
    }

    public static void printClass(String clsName, boolean withSuper, IClassInfoPrinter callback) {
        try {
            // If the name cannot be loaded, the exception is caught below and its stack trace
            // printed, so nothing is logged for the class.
            Class cls = Class.forName(clsName);
            printClass(cls, withSuper, callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public static void printClass(Class nmClass, boolean withSuper) {
        printClass(nmClass, withSuper, null);
    }

    public static void printClass(Class nmClass, boolean withSuper, IClassInfoPrinter callback) {
        // Ends the recursion: getSuperclass returns null for interfaces and primitives, and
        // Object's own members are never dumped.
        if (nmClass == null || nmClass == java.lang.Object.class) {
            return;
        }

        try {
            String line = "class >>>: " + nmClass.getName();
            Log.e(TAG, line);
            if (callback != null)
                callback.onTstClassInfoPrinter(line);

            //field
            for (Field f : nmClass.getDeclaredFields()) {
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }

                line = "field: " + f.toString();
                Log.e(TAG, line);
                if (callback != null)
                    callback.onTstClassInfoPrinter(line);

            }

            //method
            for (Method method : nmClass.getDeclaredMethods()) {
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }

                line = "method: " + method.toString();
                Log.e(TAG, line);
                if (callback != null)
                    callback.onTstClassInfoPrinter(line);

            }

            // Walks up one level per call, so the whole chain is printed until Object or null is
            // reached.
            if (withSuper) {
                printClass(nmClass.getSuperclass(), withSuper, callback);
            }

            // getClasses also returns inherited public member classes. Each is dumped with the
            // same withSuper flag and callback.
            for (Class cc : nmClass.getClasses()) {
                printClass(cc, withSuper, callback);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public interface IClassInfoPrinter {
        void onTstClassInfoPrinter(String line);
    }

    public interface IClassPrinter {
        void onTstClassPrinter(TRANSACTION_Item item);
    }

    /**
     * Shared by every printStub call, whichever overload started it. Passing null to setCallback
     * turns the forwarding off.
     */
    private static IClassPrinter sCallback = null;

    public static void setCallback(IClassPrinter cb) {
        sCallback = cb;
    }

    /**
     * Each entry has the form "className,code,code...". For example, "a.B,3,7" prints only those
     * methods of a.B whose TRANSACTION_ value is 3 or 7. Entries without at least one code are
     * skipped.
     */
    public static void printTargetStubs(String[] targetClass) {
        List<Integer> targetValues = new ArrayList<>();
        for (String s : targetClass) {
            String[] items = s.split(",");
            if (items == null || items.length < 2) {
                continue;
            }

            // The list is reused for every entry, so it must be cleared to keep the previous
            // entry's codes from leaking into this one.
            targetValues.clear();
            for (int i = 1; i < items.length; i++) {
                targetValues.add(Integer.valueOf(items[i]));
            }

            if (targetValues.isEmpty()) {
                continue;
            }
            printStub(items[0], targetValues);
            Log.w(TAG, "");
        }
    }

    public static void printTargetStubs(String s) {
        List<Integer> targetValues = new ArrayList<>();
        String[] items = s.split(",");
        if (items == null || items.length < 2) {
            return;
        }

        for (int i = 1; i < items.length; i++) {
            targetValues.add(Integer.valueOf(items[i]));
        }

        if (targetValues.isEmpty()) {
            return;
        }

        printStub(items[0], targetValues);
        Log.w(TAG, "");
    }

    public static void printStub(String clsName) {
        printStub(clsName, null);
    }

    public static void printStubByCodes(String clsName, Integer... targets) {
        List<Integer> targetValues = new ArrayList<>();
        for (Integer t : targets) {
            targetValues.add(t);
        }
        printStub(clsName, targetValues);
    }

    /**
     * A null targets list means every method is listed and the declared fields of both classes are
     * logged as well. Otherwise only methods whose code is in targets are listed.
     */
    public static void printStub(String clsName, List<Integer> targets) {
        Log.w(TAG, ">>>>>> " + clsName);
        try {
            Class nmClass = Class.forName(clsName);
            // Android AIDL-generated interfaces keep their TRANSACTION_ codes on the nested Stub
            // class. When none is found, the fields are looked up on the class itself.
            Class nmClassStub = ReflectUtils.findClass(clsName + "$Stub");
            if (nmClassStub == null) {
                nmClassStub = nmClass;
            }
            if (targets == null) {
                Field[] fs = nmClass.getDeclaredFields();
                if (fs != null) {
                    for (Field field : fs) {
                        Log.w(TAG, "nmClass: " + field.toString());
                    }
                }
                fs = nmClassStub.getDeclaredFields();
                if (fs != null) {
                    for (Field field : fs) {
                        Log.w(TAG, "nmClassStub: " + field.toString());
                    }
                }
            }
            Method[] mm = nmClass.getMethods();
            ArrayList<TRANSACTION_Item> list = new ArrayList<>();
            for (Method m : mm) {
                // asBinder is skipped because it has no matching TRANSACTION_ field.
                if (TextUtils.equals(m.getName(), "asBinder")) {
                    continue;
                }
                try {
                    // Builds a readable signature. For example, "public abstract int a.B.foo(int)"
                    // becomes "public int foo(int)". Any "a.B." inside the parameter types is
                    // stripped too.
                    String funcName = m.toGenericString().replace("abstract ", "");
                    funcName = funcName.replace(clsName + ".", "");
                    String fieldName = "TRANSACTION_" + m.getName();
                    // If a method has no matching field, NoSuchFieldException is logged and the
                    // loop moves on to the next method. Overloads share a name, so they all map to
                    // the same field and code.
                    Field f = nmClassStub.getDeclaredField(fieldName);
                    if (!f.isAccessible()) {
                        f.setAccessible(true);
                    }

                    // The null receiver works because TRANSACTION_ fields are static.
                    int val = f.getInt(null);
                    if (targets == null || targets.contains(val)) {
                        list.add(new TRANSACTION_Item(val, funcName, fieldName));
                    }


                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            Collections.sort(list, new TRANSACTION_Comparator());
            for (TRANSACTION_Item item : list) {
                item.print();
                if (sCallback != null) {
                    sCallback.onTstClassPrinter(item);
                }
            }
            list.clear();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.w(TAG, "<<<<<< " + clsName);
    }

    /**
     * Holds one method's transaction code, its display signature and the name of the field the
     * code was read from.
     */
    public static class TRANSACTION_Item {
        public TRANSACTION_Item(int _code, String _funcName, String _fieldName) {
            code = _code;
            funcName = _funcName;
            fieldName = _fieldName;
        }

        public void print() {
            Log.w(TAG, funcName);
            Log.w(TAG, fieldName + " " + code);
        }

        public int code;
        public String fieldName;
        public String funcName;
    }


    private static class TRANSACTION_Comparator implements Comparator<TRANSACTION_Item> {
        @Override
        public int compare(TRANSACTION_Item lhs, TRANSACTION_Item rhs) {
            // Puts items in ascending order of code.
            return lhs.code - rhs.code;
        }
    }

}
