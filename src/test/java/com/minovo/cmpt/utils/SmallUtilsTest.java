/*
 * Tests VersionInfo's parsing of "a.b.c.d,code" strings, its comparison and printing, and the
 * per-thread nesting lock in LockerUtils.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VersionInfo and LockerUtils. */
@RunWith(RobolectricTestRunner.class)
public class SmallUtilsTest {

    @Test
    public void versionInfoParsesComparesAndPrints() {
        VersionInfo v = VersionInfo.valueOf("1.0.11.2,10");
        assertEquals(1, v.majVer);
        assertEquals(11, v.minVer);
        assertEquals(2, v.buildVer);
        assertEquals(10, v.verCode);
        assertEquals("1.0.11.2", v.toString());
        assertEquals("1.0.11.2,10", v.toFullString());
        assertTrue(v.equals(VersionInfo.valueOf("1.0.11.2,99")));

        assertEquals(-1, v.compare(VersionInfo.valueOf("1.1")));
        assertEquals(1, v.compare(VersionInfo.valueOf("1.0.9.9")));
        assertEquals(0, v.compare(1, 0, 11, 2));
        assertEquals(-1, v.compare(1, 0, 11, 3));

        // Missing parts become 0, while an empty string or non-numeric parts are not valid.
        assertEquals("2.5.0.0", VersionInfo.valueOf("2.5").toString());
        assertFalse(VersionInfo.valueOf("").isValid());
        assertFalse(VersionInfo.valueOf("x.y").isValid());
        // parsing stops at the first bad part
        assertEquals("3.0.0.0,0", VersionInfo.valueOf("3.x.4,5").toFullString());
    }

    @Test
    public void lockerCountsDepthPerThread() throws Exception {
        assertFalse(LockerUtils.isLocked());
        // Two locks and one unlock leave this thread locked, so depth is counted, and another
        // thread still sees it unlocked.
        LockerUtils.lock();
        LockerUtils.lock();
        LockerUtils.unlock();
        assertTrue(LockerUtils.isLocked());

        final boolean[] other = new boolean[1];
        Thread t = new Thread(() -> other[0] = LockerUtils.isLocked());
        t.start();
        t.join();
        assertFalse(other[0]);

        LockerUtils.unlock();
        assertFalse(LockerUtils.isLocked());
        // An extra unlock does not push the count below unlocked.
        LockerUtils.unlock();
        assertFalse(LockerUtils.isLocked());
    }
}
