/*
 * Checks ActivityThreadUtils against Robolectric's ActivityThread: the thread, the application,
 * the bind data, the main handler and the activity records looked up by token, including the
 * current activity and its window. Each test first clears the cached statics so that they come
 * from that test's ActivityThread.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityThreadUtilsTest {

    /**
     * ActivityThreadUtils keeps the ActivityThread and its parts for the process, as on a device;
     * Robolectric starts a new ActivityThread for each test.
     */
    static void forgetTheActivityThread() throws Exception {
        for (String name : new String[]{"sAT", "sABD", "sATH", "sActivities"}) {
            // The fields are static, so set takes null as the target object, and setting them to
            // null drops the cached values.
            ReflectUtils.getDeclaredField(ActivityThreadUtils.class, name).set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        forgetTheActivityThread();
    }

    @Test
    public void threadApplicationAndBindData() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ActivityThreadUtils.getActivityThread() == RuntimeEnvironment.getActivityThread());
        assertTrue(ActivityThreadUtils.getApp() == app);
        assertEquals(app.getPackageName(), ActivityThreadUtils.getApplicationInfo().packageName);
        // The handler returned by getAtH runs on the application's main looper.
        assertTrue(ActivityThreadUtils.getAtH().getLooper() == app.getMainLooper());
        assertEquals("android.os.ServiceManager", ActivityThreadUtils.getServerManagerClass().getName());
    }

    @Test
    public void activityRecordsByToken() {
        // setup drives the activity through create, start and resume, so the ActivityThread holds
        // a record for its token.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        Activity a = c.get();
        Object token = a.getActivityToken();
        assertTrue(ActivityThreadUtils.getActivity(token) == a);
        assertTrue(ActivityThreadUtils.getActivityIntent(token) == a.getIntent());
        assertTrue(ActivityThreadUtils.matchActivity(token, Activity.class.getName()));
        assertTrue(ActivityThreadUtils.matchActivitySimple(token, "Activity"));
        // The unique form compares against CipherUtils.uniqueString of the class name.
        assertTrue(ActivityThreadUtils.matchActivityWithUnique(token, CipherUtils.uniqueString(Activity.class.getName())));
        // An object that is not a token has no record and matches nothing.
        assertFalse(ActivityThreadUtils.matchActivity(new Object(), Activity.class.getName()));
        assertFalse(ActivityThreadUtils.isAllActivityFinished());

        ActivityThreadUtils.setCurrentActivityToken(token);
        assertEquals(Activity.class.getName(), ActivityThreadUtils.getCurrentActivityName());
        assertTrue(ActivityThreadUtils.getCurrentWindow() == a.getWindow());
        a.finish();
        // Once the activity finishes, the current token no longer gives a window.
        assertNull(ActivityThreadUtils.getCurrentWindow());
        assertTrue(ActivityThreadUtils.isAllActivityFinished());
        ActivityThreadUtils.setCurrentActivityToken(null);
        // With the token cleared there is no current activity.
        assertNull(ActivityThreadUtils.getCurrentActivity());
    }
}
