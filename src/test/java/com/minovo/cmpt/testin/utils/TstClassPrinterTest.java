/*
 * Checks that TstClassPrinter walks a class's superclasses, member classes, fields and methods
 * into text lines. It also checks that TstClassPrinter lists the methods of an AIDL-shaped
 * interface by the transaction codes on its Stub. The stub callback is static, so it is cleared
 * after each test.
 */
package com.minovo.cmpt.testin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TstClassPrinterTest {

    public static class Base {
        int base;
    }

    public static class Sample extends Base {
        public static class Member {
        }

        int field;

        void method() {
        }
    }

    /** Shaped like an AIDL interface: the codes stand on its nested Stub. */
    public interface IDemo {
        /**
         * The methods are declared in an order that differs from their codes, so the output order
         * shows which one the printer follows.
         */
        void play(int x);

        void stop();

        int volume();

        abstract class Stub implements IDemo {
            static final int TRANSACTION_stop = 1;
            static final int TRANSACTION_play = 2;
            static final int TRANSACTION_volume = 3;
        }
    }

    @After
    public void tearDown() {
        TstClassPrinter.setCallback(null);
    }

    @Test
    public void printClassReachesTheCallbackForSuperAndMemberClasses() {
        final List<String> lines = new ArrayList<>();
        // The true flag also brings in the superclass Base and its field.
        TstClassPrinter.printClass(Sample.class, true, lines::add);
        assertTrue(lines.contains("class >>>: " + Sample.class.getName()));
        assertTrue(lines.contains("class >>>: " + Base.class.getName()));
        assertTrue(lines.contains("class >>>: " + Sample.Member.class.getName()));
        assertTrue(lines.contains("field: int " + Base.class.getName() + ".base"));
        assertTrue(lines.contains("method: void " + Sample.class.getName() + ".method()"));

        lines.clear();
        // With false the superclass is left out, but member classes are still printed.
        TstClassPrinter.printClass(Sample.class.getName(), false, lines::add);
        assertTrue(lines.contains("class >>>: " + Sample.Member.class.getName()));
        assertTrue(!lines.contains("class >>>: " + Base.class.getName()));
    }

    @Test
    public void printStubListsTransactionsInCodeOrder() {
        final List<String> items = new ArrayList<>();
        TstClassPrinter.setCallback(item -> items.add(item.code + " " + item.funcName));
        String name = IDemo.class.getName();

        TstClassPrinter.printStub(name);
        // Code 1, stop, comes first even though play is declared first.
        assertEquals("[1 public void stop(), 2 public void play(int), 3 public int volume()]", items.toString());

        items.clear();
        // The codes are asked for as 3 then 1, yet the output follows code order.
        TstClassPrinter.printStubByCodes(name, 3, 1);
        assertEquals("[1 public void stop(), 3 public int volume()]", items.toString());

        items.clear();
        // Entries take the form name,code; the bare name in the array yields no item here, so only
        // codes 2 and 3 appear.
        TstClassPrinter.printTargetStubs(new String[]{name, name + ",2"});
        TstClassPrinter.printTargetStubs(name + ",3");
        assertEquals("[2 public void play(int), 3 public int volume()]", items.toString());
    }
}
