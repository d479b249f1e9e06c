package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.minovo.cmpt.demo.fireyer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResPatcherTest {

    @Before
    public void setUp() throws Exception {
        ActivityThreadUtilsTest.forgetTheActivityThread();
    }

    /** The app's own resource APK stands for a plugin's. */
    @Test
    public void patchesTheRunningAppsResourcesWithAnApk() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        String apk = new File("target/resources.ap_").getAbsolutePath();
        ResPatcher patcher = ResPatcher.create(app);
        patcher.patchResources(app.getBaseContext(), apk, true);
        assertNotNull(patcher.getPatchApkAssets());
        assertEquals("Voicer", app.getString(R.string.app_name));
        // the theme fixing callback sits on the ActivityThread's handler
        assertTrue(ReflectUtils.getFieldValue(ActivityThreadUtils.getAtH(), "mCallback").getClass().getName().endsWith("EnvPatcherCallback"));

        patcher.monkeyPatchExistingResources(app, apk, false);
        assertEquals("Voicer: OpenSL ES", app.getString(R.string.title_voicer_op));
        patcher.reset();
        patcher.destroy();
    }

    @Test
    public void resFixerRestoresIconsLabelsAndThemes() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(app.getPackageResourcePath(), PackageManager.GET_ACTIVITIES);
        pi.activities[0].theme = 0x7f0b0001;
        pi.activities[0].icon = 0x7f020002;
        assertEquals(app.getApplicationInfo().labelRes, pi.applicationInfo.labelRes);
        ResFixer fixer = new ResFixer(pi);

        ActivityInfo ai = new ActivityInfo();
        ai.name = pi.activities[0].name;
        ai.applicationInfo = new ApplicationInfo();
        fixer.fixThemeForActivityInfo(ai);
        assertEquals(0x7f0b0001, ai.theme);
        assertEquals(0x7f020002, ai.icon);
        assertEquals(pi.applicationInfo.labelRes, ai.applicationInfo.labelRes);

        ActivityInfo other = new ActivityInfo();
        other.name = "some.Other";
        other.applicationInfo = new ApplicationInfo();
        fixer.fixThemeForComponentInfo(other);
        assertEquals(0, other.icon);
        assertEquals(0, other.applicationInfo.labelRes);
        assertNotNull(fixer.getResourceInfo(ai.name));
    }
}
