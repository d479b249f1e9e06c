/*
 * Tests ProxyUtils' reflective invoke helpers, how each passes on an exception from the target,
 * and its per-thread invoke lock. Target has one method that returns its argument and one that
 * throws whatever it is given. thrownBy runs the throwing method through doInvoke when how is 0,
 * invoke when it is 1, and doStubInvoke otherwise, and returns what escaped.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {

    public static class Target {
        public String echo(String s) {
            return s;
        }

        public void fail(Throwable t) throws Throwable {
            throw t;
        }
    }

    private static Throwable thrownBy(Method m, Throwable cause, int how) {
        try {
            Object[] args = {cause};
            if (how == 0) {
                ProxyUtils.doInvoke(new Target(), m, args);
            } else if (how == 1) {
                ProxyUtils.invoke(new Target(), m, args);
            } else {
                ProxyUtils.doStubInvoke(new Target(), m, args);
            }
        } catch (Throwable t) {
            return t;
        }
        // Reached only if the helper returned normally, which fails the test.
        throw new AssertionError("nothing thrown");
    }

    @Test
    public void invokeHelpersUnwrapTheCause() throws Throwable {
        Method echo = Target.class.getMethod("echo", String.class);
        Method fails = Target.class.getMethod("fail", Throwable.class);
        // doStubInvoke takes its arguments as varargs, not as an array.
        assertEquals("x", ProxyUtils.doInvoke(new Target(), echo, new Object[]{"x"}));
        assertEquals("y", ProxyUtils.doStubInvoke(new Target(), echo, "y"));

        IOException checked = new IOException("io");
        IllegalStateException unchecked = new IllegalStateException("state");
        // doInvoke and invoke rethrow the target's own exception object, checked or unchecked, but
        // an Error comes out wrapped in a RemoteException.
        for (int how = 0; how < 2; how++) {
            assertTrue(thrownBy(fails, checked, how) == checked);
            assertTrue(thrownBy(fails, unchecked, how) == unchecked);
            assertTrue(thrownBy(fails, new AssertionError("err"), how) instanceof RemoteException);
        }
        // doStubInvoke wraps even a checked exception in a RemoteException carrying its message;
        // for an Error the RemoteException has a null message.
        Throwable stub = thrownBy(fails, checked, 2);
        assertTrue(stub instanceof RemoteException);
        assertEquals("io", stub.getMessage());
        stub = thrownBy(fails, new AssertionError("err"), 2);
        assertTrue(stub instanceof RemoteException);
        assertNull(stub.getMessage());
        // a wrong argument is not an InvocationTargetException
        try {
            // An Integer passed to echo(String) makes reflection throw an
            // IllegalArgumentException, and doStubInvoke still reports it as a RemoteException.
            ProxyUtils.doStubInvoke(new Target(), echo, 5);
            fail();
        } catch (RemoteException expected) {
        }
    }

    @Test
    public void invokeLockIsPerThread() throws Exception {
        assertFalse(ProxyUtils.isInvokeLocked());
        // The lock does not count depth: after two locks a single unlock clears it. Another thread
        // meanwhile sees it as not held.
        ProxyUtils.lockInvoke();
        ProxyUtils.lockInvoke();
        assertTrue(ProxyUtils.isInvokeLocked());
        final boolean[] other = new boolean[1];
        Thread t = new Thread(() -> other[0] = ProxyUtils.isInvokeLocked());
        t.start();
        t.join();
        assertFalse(other[0]);
        ProxyUtils.unlockInvoke();
        assertFalse(ProxyUtils.isInvokeLocked());

        // A name made of an interface name, PROXY_KEY and an index counts as a proxy class name;
        // the bare interface name does not.
        assertTrue(ProxyUtils.isProxyClassName("a.IFoo" + ProxyUtils.PROXY_KEY + "3"));
        assertFalse(ProxyUtils.isProxyClassName("a.IFoo"));
    }
}
