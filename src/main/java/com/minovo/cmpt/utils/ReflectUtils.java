/*
 * Wraps Java reflection lookups so that each failure comes back as null. The String and Object
 * overloads turn a class name (through findClass) or an object's runtime class into a Class and
 * pass it on to the Class overload, which walks up the superclass chain. getFieldValue,
 * getStaticFieldValue and setFieldValue then read or write through the Field found this way. A
 * null passes through every stage, so getFieldValue(null, name) gives null.
 */
package com.minovo.cmpt.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers. Members are searched on the class and then on its superclasses, and are
 * returned accessible. A class, member or value that cannot be had gives null, never an exception.
 */
public class ReflectUtils {

    public static Class<?> findClass(String name) {
        return findClass(null, name);
    }

    /**
     * A null loader means this class's own loader.
     */
    public static Class<?> findClass(ClassLoader loader, String name) {
        try {
            // Passing true runs the class's static initializers. A failure there, or a class that
            // cannot be found, is caught as a Throwable and gives null.
            return Class.forName(name, true, loader != null ? loader : ReflectUtils.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    public static Field getDeclaredField(String clsName, String name) {
        return getDeclaredField(findClass(clsName), name);
    }

    public static Field getDeclaredField(Object obj, String name) {
        return obj == null ? null : getDeclaredField(obj.getClass(), name);
    }

    public static Field getDeclaredField(Class<?> cls, String name) {
        // The first class up the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name. Interfaces are not searched.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable e) {
                // not declared here: look in the superclass
            }
        }
        return null;
    }

    public static Method getDeclaredMethod(String clsName, String name, Class<?>... params) {
        return getDeclaredMethod(findClass(clsName), name, params);
    }

    public static Method getDeclaredMethod(Object obj, String name, Class<?>... params) {
        return obj == null ? null : getDeclaredMethod(obj.getClass(), name, params);
    }

    public static Method getDeclaredMethod(Class<?> cls, String name, Class<?>... params) {
        // Parameter types must match the declared ones exactly, and the nearest declaring class
        // wins, so an override is found before the method it overrides.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (Throwable e) {
                // not declared here: look in the superclass
            }
        }
        return null;
    }

    public static Constructor<?> getDeclaredConstructor(String clsName, Class<?>[] params) {
        try {
            // Superclasses are not searched here. For an unknown class name, findClass returns
            // null, and the NullPointerException that follows is caught below.
            Constructor<?> c = findClass(clsName).getDeclaredConstructor(params);
            c.setAccessible(true);
            return c;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object getFieldValue(Object obj, String name) {
        return getValue(getDeclaredField(obj, name), obj);
    }

    public static Object getStaticFieldValue(String clsName, String name) {
        return getStaticFieldValue(findClass(clsName), name);
    }

    public static Object getStaticFieldValue(Class<?> cls, String name) {
        // A null receiver reads a static field. If the name is an instance field, get throws, and
        // getValue turns that into null.
        return getValue(getDeclaredField(cls, name), null);
    }

    public static void setFieldValue(Object obj, String name, Object value) {
        Field f = getDeclaredField(obj, name);
        if (f != null) {
            try {
                // A failed set, such as a value of the wrong type, is handed to Logger.e and not
                // rethrown. A null obj or an unknown name does nothing.
                f.set(obj, value);
            } catch (Throwable e) {
                Logger.e(e);
            }
        }
    }

    private static Object getValue(Field f, Object obj) {
        if (f == null) {
            return null;
        }
        try {
            return f.get(obj);
        } catch (Throwable e) {
            return null;
        }
    }
}
