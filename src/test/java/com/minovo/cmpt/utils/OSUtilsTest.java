/*
 * Robolectric tests of OSUtils: process bitness, platform, ids and name; the launch type and
 * launch intent found in messages waiting on the ActivityThread's handler; conversion between
 * ParceledListSlice and plain lists; checking a pid against the running processes; and storage
 * paths taken from StorageManager volumes. The launch-type test queues real messages on that
 * handler and removes them all in finally.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OSUtilsTest {

    @Test
    public void processPlatformIdsAndName() {
        // arm64 is true when the first 64-bit ABI starts with "arm"; the platform constant is
        // checked only in a 64-bit process, where it must be the ARM or x86 64-bit value.
        boolean arm64 = Build.SUPPORTED_64_BIT_ABIS.length > 0 && Build.SUPPORTED_64_BIT_ABIS[0].startsWith("arm");
        int platform = OSUtils.getProcessPlatform();
        assertEquals(Process.is64Bit(), OSUtils.is64Bit());
        if (Process.is64Bit()) {
            assertEquals(arm64 ? OSUtils.PROC_PLATFORM_ARM_64 : OSUtils.PROC_PLATFORM_X86_64, platform);
        }
        assertEquals(Process.myPid(), OSUtils.getPid());
        assertEquals(Process.myUid(), OSUtils.getUid());
        // The argument is a fallback; whatever name is found, it must not be empty.
        assertFalse(OSUtils.getProcessName("fallback").isEmpty());
    }

    /** The launch type and intent come from the messages queued on the ActivityThread's H. */
    @Test
    public void launchTypeAndIntentFromTheQueuedMessages() throws Exception {
        ActivityThreadUtilsTest.forgetTheActivityThread();
        Handler h = ActivityThreadUtils.getAtH();
        try {
            // With no message queued the type is provider. A queued CREATE_SERVICE makes it
            // service, and a RECEIVER queued after it does not change that.
            assertEquals(OSUtils.LAUNCH_TYPE_PROVIDER, OSUtils.getLaunchType());
            h.sendEmptyMessage(ActivityThreadUtils.H_CREATE_SERVICE);
            assertEquals(OSUtils.LAUNCH_TYPE_SERVICE, OSUtils.getLaunchType());
            h.sendEmptyMessage(ActivityThreadUtils.H_RECEIVER);
            assertEquals(OSUtils.LAUNCH_TYPE_SERVICE, OSUtils.getLaunchType());
            // No activity launch is queued yet, so there is no intent.
            assertNull(OSUtils.getLaunchActivityIntent());

            Intent launch = new Intent("launch");
            // An EXECUTE_TRANSACTION message carries a ClientTransaction whose callback list holds
            // a LaunchActivityItem with mIntent set by reflection. That makes the type activity,
            // even with the service message queued ahead of it, and the intent returned is the
            // same object.
            Object item = ReflectUtils.getDeclaredConstructor("android.app.servertransaction.LaunchActivityItem", new Class[]{}).newInstance();
            ReflectUtils.setFieldValue(item, "mIntent", launch);
            Object transaction = ReflectUtils.getDeclaredConstructor("android.app.servertransaction.ClientTransaction", new Class[]{}).newInstance();
            ReflectUtils.setFieldValue(transaction, "mActivityCallbacks", new ArrayList<>(Collections.singletonList(item)));
            h.sendMessage(h.obtainMessage(ActivityThreadUtils.H_EXECUTE_TRANSACTION, transaction));
            assertEquals(OSUtils.LAUNCH_TYPE_ACTIVITY, OSUtils.getLaunchType());
            assertTrue(OSUtils.getLaunchActivityIntent() == launch);
        } finally {
            // Removing every queued message keeps them from being handled later or seen by other
            // tests.
            h.removeCallbacksAndMessages(null);
        }
    }

    @Test
    public void parcelListsAndRunningProcesses() {
        List<Object> items = new ArrayList<>(Arrays.asList(new Intent("a"), new Intent("b")));
        ParceledListSlice<Intent> slice = new ParceledListSlice<>(new ArrayList<Intent>());
        List<Object> plain = new ArrayList<>();
        // setParcelableList fills a ParceledListSlice in place and returns it, returns the given
        // items for a plain list, and returns null for a null target. getParcelList reads a
        // slice's contents and returns a plain list unchanged.
        assertTrue(OSUtils.setParcelableList(slice, items) == slice);
        assertEquals(items, OSUtils.getParcelList(slice));
        assertTrue(OSUtils.setParcelableList(plain, items) == items);
        assertTrue(OSUtils.getParcelList(items) == items);
        assertNull(OSUtils.setParcelableList(null, items));

        Application app = RuntimeEnvironment.getApplication();
        // The shadow ActivityManager lists exactly one process with this pid and uid.
        // checkPidActive returns the pid when it finds a match and 0 for a pid not listed.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        assertEquals(Process.myPid(), OSUtils.checkPidActive(app, Process.myUid(), Process.myPid()));
        assertEquals(0, OSUtils.checkPidActive(app, Process.myUid(), Process.myPid() + 1));
    }

    @Test
    public void storagePathsFromTheVolumeList() {
        Application app = RuntimeEnvironment.getApplication();
        // With no volume registered the result is null, not an empty array. After one mounted
        // primary volume is added, both getStorageList and getSdcardPaths give its path.
        assertNull(OSUtils.getStorageList(app));
        File path = new File("/storage/emulated/0");
        StorageVolume volume = new StorageVolume("primary", path, path, "Internal", true, false, true, false, false,
                0L, UserHandle.getUserHandleForUid(Process.myUid()), null, null, "mounted");
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
        assertArrayEquals(new String[]{path.getPath()}, OSUtils.getStorageList(app));
        assertArrayEquals(new String[]{path.getPath()}, OSUtils.getSdcardPaths(app));
    }
}
