package com.minovo.cmpt.utils;

import java.io.Closeable;
import java.lang.reflect.Array;

public class CmnUtils {

    public static void closeQuietly(Closeable c) {
        FileUtils.closeQuietly(c);
    }

    /**
     * An array of componentType with element as its one item.
     */
    public static Object newArray(Class<?> componentType, Object element) {
        Object array = Array.newInstance(componentType, 1);
        Array.set(array, 0, element);
        return array;
    }
}
