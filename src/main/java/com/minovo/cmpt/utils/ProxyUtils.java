/*
 * Builds java.lang.reflect.Proxy classes through the platform's hidden Proxy.generateProxy and
 * names each one from a caller-chosen base name plus PROXY_KEY, so isProxyClass can recognise them
 * later. createProxy collects every interface of a class and its superclasses. apply then gathers
 * Object's three methods and all interface methods, sorts them by signature, and drops duplicates
 * while intersecting their declared exceptions before the class is generated. newProxyInstance
 * then calls the generated class's InvocationHandler constructor. Separately, a map keyed by
 * thread id lets callers mark or unmark the current thread, and the invoke helpers unwrap
 * InvocationTargetException.
 */
package com.minovo.cmpt.utils;

import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArraySet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ProxyUtils {

    /**
     * Only the presence of a key in sTLM matters, so every entry shares this one placeholder
     * value; ConcurrentHashMap rejects null values, so a real object is needed.
     */
    private static final Object sObjTLM = new Object();
    /**
     * Keyed by thread id, and a key being present means that thread is marked as locked.
     */
    private static final Map<Integer, Object> sTLM = new ConcurrentHashMap<Integer, Object>(4);

    public static void lockInvoke() {
        lockInvoke(Process.myTid());
    }

    /**
     * Marking is idempotent: locking the same tid twice still leaves one entry, so a single
     * unlockInvoke clears it, and nested calls are not counted.
     */
    public static void lockInvoke(final int tid) {
        if (!sTLM.containsKey(tid)) {
            sTLM.put(tid, sObjTLM);
        }
    }

    public static void unlockInvoke() {
        unlockInvoke(Process.myTid());
    }

    public static void unlockInvoke(final int tid) {
        sTLM.remove(tid);
    }

    /**
     * Checks only the calling thread's id, so a mark set for another tid has no effect here.
     */
    public static boolean isInvokeLocked() {
        return sTLM.containsKey(Process.myTid());
    }

    /**
     * If the target throws an Exception, it is rethrown unwrapped so callers see the real
     * exception type. An Error or a missing cause becomes a bare RemoteException, and other
     * reflective failures such as IllegalAccessException propagate unchanged.
     */
    public static Object doInvoke(Object obj, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable realEx = e.getTargetException();
            if (realEx != null && realEx instanceof Exception) {
                throw realEx;
            }
            throw new RemoteException();
        }
    }

    /**
     * Every failure, including reflective ones, is turned into a RemoteException that keeps only
     * the message, which suits callers that may declare no exception other than RemoteException.
     */
    public static Object doStubInvoke(Object org, Method method, Object... args)
            throws RemoteException {
        try {
            return method.invoke(org, args);
        } catch (InvocationTargetException e) {
            Throwable realEx = e.getTargetException();
            if (realEx != null && realEx instanceof Exception) {
                throw new RemoteException(realEx.getMessage());
            }
            throw new RemoteException();
        } catch (Throwable e) {
            throw new RemoteException(e.getMessage());
        }
    }


    /**
     * Behaves exactly like doInvoke.
     */
    public static Object invoke(Object obj, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable realEx = e.getTargetException();
            if (realEx != null && realEx instanceof Exception) {
                throw realEx;
            }
            throw new RemoteException();
        }
    }


    /**
     * Uses the runtime class of org, so the proxy implements every interface that class and its
     * superclasses declare.
     */
    public static Object createProxy(final Object org, InvocationHandler cb) {
        return createProxy(org.getClass(), cb, null);
    }

    public static Object createProxy(final Object org, InvocationHandler cb, Class<?>[] intfs) {
        return createProxy(org.getClass(), cb, intfs);
    }


    /**
     * Returns null in three cases: cls has the same name as the handler's class, no interface can
     * be found, or anything throws (the error is logged). The generated class name is based on
     * cls's name.
     */
    public static Object createProxy(final Class<?> cls, InvocationHandler cb, Class<?>[] intfs) {
        try {
            if (TextUtils.equals(cls.getName(), cb.getClass().getName())) {
                return null;
            }

            if (intfs == null) {
                intfs = getInterfaces(cls);
            }
            if (intfs == null) {
                return null;
            }

            return newProxyInstance(cls.getName(), cls.getClassLoader(), intfs, cb);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }


    /**
     * Walks cls and then each of its superclasses. Each interface that is newly added to ss is
     * recursed into, so superinterfaces are included, and the add check stops an interface reached
     * along two paths from being visited twice.
     */
    private static void getInterface(Class<?> cls, final HashSet<Class<?>> ss) {
        do {
            Class<?>[] ii = cls.getInterfaces();
            for (Class<?> i : ii) {
                if (ss.add(i)) getInterface(i, ss);
            }
            cls = cls.getSuperclass();
        } while (cls != null);
    }

    private static Class<?>[] getInterfaces(Class<?> cls) {
        // LinkedHashSet keeps discovery order, so the class's own interfaces come before those of
        // its superclasses.
        HashSet<Class<?>> ss = new LinkedHashSet<Class<?>>();
        ProxyUtils.getInterface(cls, ss);
        if (ss.size() > 0) {
            return ss.toArray(new Class[ss.size()]);
        }
        // An empty result becomes null, which createProxy treats as failure.
        return null;
    }

    /**
     * The constructor signature of every generated proxy class; it takes the handler.
     */
    private static final Class<?>[] sConstructorParams = {InvocationHandler.class};
    private static final AtomicLong nextUniqueNumber = new AtomicLong();
    /**
     * Base names already used for a generated class. ArraySet is not thread-safe, so apply reads
     * and writes it only while holding the ProxyUtils.class lock.
     */
    private static final Set<String> sProxyNameCache = new ArraySet<>();
    public static final String PROXY_KEY = "$HwStubifm";
    public static final int LEVEL_HIGHEST = -2;
    public static final int LEVEL_HIGH = -1;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_LOWEST = 2;


    /**
     * Class generation errors from apply propagate to the caller, but a failure to find or call
     * the constructor is logged and yields null. A non-public generated class needs setAccessible
     * before its constructor can be called.
     */
    public static Object newProxyInstance(String proxyName, ClassLoader loader, Class<?>[] interfaces,
                                          InvocationHandler h) throws Throwable {

        Class<?> cl = apply(proxyName, loader, interfaces);
        // Now get a new proxy instance
        try {
            Constructor<?> cons = cl.getConstructor(sConstructorParams);
            if (!Modifier.isPublic(cl.getModifiers())) {
                cons.setAccessible(true);
            }
            return cons.newInstance(h);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Both tests must hold, so a Proxy subclass whose name lacks PROXY_KEY gives false.
     */
    public static boolean isProxyClass(Class<?> cl) {
        if (Proxy.class.isAssignableFrom(cl)) {
            return isProxyClassName(cl.getName());
        }
        return false;
    }

    public static boolean isProxyClassName(String name) {
        // Needs at least one character before the key, so a name that starts with PROXY_KEY gives
        // false.
        return name.indexOf(PROXY_KEY) > 0;
    }


    private static Class<?> apply(String proxyName, ClassLoader loader, Class<?>[] interfaces) throws Exception {
        List<Method> methods = getMethods(interfaces);
        // Sorted by signature, so that a method that a super-interface adds again sits beside its
        // twin, where deduplicateAndGetExceptions drops it.
        Comparator<Method> order = (Comparator<Method>) ReflectUtils.getStaticFieldValue(Method.class, "ORDER_BY_SIGNATURE");
        if (order != null) {
            Collections.sort(methods, order);
        }

        // Proxy.generateProxy is hidden, so it is reached through reflection
        Method m = ReflectUtils.getDeclaredMethod(Proxy.class, "generateProxy",
                new Class[]{String.class, Class[].class, ClassLoader.class, Method[].class, Class[][].class});

        String name;

        // The first request for base name "a.Foo" yields "a.Foo"+PROXY_KEY. Later requests for the
        // same base name append the counter, for example PROXY_KEY+"0" and then PROXY_KEY+"1". The
        // counter is shared across all base names.
        synchronized (ProxyUtils.class) {
            Set<String> proxyCache = sProxyNameCache;
            if (proxyCache.contains(proxyName)) {
                name = proxyName + PROXY_KEY + nextUniqueNumber.getAndIncrement();
            } else {
                name = proxyName + PROXY_KEY;
                proxyCache.add(proxyName);
            }
        }

        // After deduplication, exceptions runs parallel to methods, so entry i lists the declared
        // exceptions of methods[i].
        List<Class<?>[]> exceptions = deduplicateAndGetExceptions(methods);
        Method[] methodsArray = methods.toArray(new Method[methods.size()]);
        Class<?>[][] exceptionsArray = exceptions.toArray(new Class[exceptions.size()][]);
        // generateProxy is static, so the receiver is ignored, and the arguments follow the
        // parameter order looked up above.
        return (Class<?>) m.invoke(Proxy.class, name, interfaces, loader, methodsArray, exceptionsArray);
    }


    private static List<Method> getMethods(Class<?>[] interfaces) throws Exception {
        List<Method> result = new ArrayList<Method>();
        // Object's equals, hashCode and toString go first, so they are always part of the
        // generated method set.
        result.add(Object.class.getMethod("equals", Object.class));
        result.add(Object.class.getMethod("hashCode"));
        result.add(Object.class.getMethod("toString"));
        getMethodsRecursive(interfaces, result);
        return result;
    }

    /**
     * Superinterface methods are added before each interface's own methods. An interface reached
     * along two paths contributes its methods twice, and those duplicates are left for
     * deduplicateAndGetExceptions to drop.
     */
    private static void getMethodsRecursive(Class<?>[] interfaces, List<Method> methods) {
        for (Class<?> i : interfaces) {
            getMethodsRecursive(i.getInterfaces(), methods);
            Collections.addAll(methods, i.getDeclaredMethods());
        }
    }


    /**
     * Relies on methods already being sorted by the same comparator, because only neighbouring
     * entries are compared. If the comparator cannot be read, nothing is removed. For example,
     * [a(), a(), b()] becomes methods [a(), b()] with exceptions [intersection of both a() lists,
     * b()'s].
     */
    private static List<Class<?>[]> deduplicateAndGetExceptions(List<Method> methods) {
        List<Class<?>[]> exceptions = new ArrayList<Class<?>[]>(methods.size());

        for (int i = 0; i < methods.size(); ) {
            Method method = methods.get(i);
            Class<?>[] exceptionTypes = method.getExceptionTypes();

            Comparator<Method> ORDER_BY_SIGNATURE = (Comparator<Method>) ReflectUtils.getStaticFieldValue(Method.class, "ORDER_BY_SIGNATURE");

            if (i > 0 && ORDER_BY_SIGNATURE != null && ORDER_BY_SIGNATURE.compare(method, methods.get(i - 1)) == 0) {
                /*
                 * Eliminate methods that match their predecessor's signature. Whenever we do this,
                 * intersect the exception types arrays.
                 */
                exceptions.set(i - 1, intersectExceptions(exceptions.get(i - 1), exceptionTypes));
                // i is not advanced after a removal, so the next element, which has shifted into
                // slot i, is examined next.
                methods.remove(i);
            } else {
                exceptions.add(exceptionTypes);
                i++;
            }
        }
        return exceptions;
    }

    /**
     * If either side is empty, the result is empty. Otherwise, for each pair of classes where one
     * is a supertype of the other, the narrower class is kept and unrelated classes are dropped.
     * For example, {IOException} and {FileNotFoundException} give {FileNotFoundException}.
     */
    private static Class<?>[] intersectExceptions(Class<?>[] aExceptions, Class<?>[] bExceptions) {
        if (aExceptions.length == 0 || bExceptions.length == 0) {
            return new Class<?>[0];
        }

        if (Arrays.equals(aExceptions, bExceptions)) {
            return aExceptions;
        }

        Set<Class<?>> intersection = new HashSet<Class<?>>();
        for (Class<?> a : aExceptions) {
            for (Class<?> b : bExceptions) {
                if (a.isAssignableFrom(b)) {
                    intersection.add(b);
                } else if (b.isAssignableFrom(a)) {
                    intersection.add(a);
                }
            }
        }
        return intersection.toArray(new Class<?>[intersection.size()]);
    }
}
