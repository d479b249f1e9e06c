/*
 * Robolectric tests of resource patching. ResPatcher adds an APK's resources to the running app
 * and rewrites the ResourcesManager keys that name the APK. ResFixer keeps the theme, icon and
 * label of each activity in a PackageInfo and copies them onto ActivityInfo objects that match by
 * name. setUp runs ActivityThreadUtilsTest.forgetTheActivityThread() before each test.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ResourcesManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ResourcesKey;
import android.util.ArrayMap;

import com.minovo.cmpt.demo.fireyer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collection;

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
        // A relative path, so the built resource file must exist under the working directory.
        String apk = new File("target/resources.ap_").getAbsolutePath();
        ResPatcher patcher = ResPatcher.create(app);
        // After patching, the patched asset set exists and app_name resolves through the app's
        // context.
        patcher.patchResources(app.getBaseContext(), apk, true);
        assertNotNull(patcher.getPatchApkAssets());
        assertEquals("Voicer", app.getString(R.string.app_name));
        // the theme fixing callback sits on the ActivityThread's handler
        assertTrue(ReflectUtils.getFieldValue(ActivityThreadUtils.getAtH(), "mCallback").getClass().getName().endsWith("EnvPatcherCallback"));

        // Patching the existing resources as well makes a further string from the APK readable.
        patcher.monkeyPatchExistingResources(app, apk, false);
        assertEquals("Voicer: OpenSL ES", app.getString(R.string.title_voicer_op));
        // the keys now naming the apk hash as the platform's own keys do
        ArrayMap<ResourcesKey, ?> impls = (ArrayMap<ResourcesKey, ?>) ReflectUtils.getFieldValue(ResourcesManager.getInstance(), "mResourceImpls");
        // Each key whose resource directory is the APK must hash the same as a new key built from
        // its fields, so no key keeps a hash computed before the change; renamed must be above
        // zero so the loop checks at least one key.
        int renamed = 0;
        for (ResourcesKey k : impls.keySet()) {
            if (apk.equals(k.mResDir)) {
                renamed++;
                assertEquals(new ResourcesKey(k.mResDir, k.mSplitResDirs, k.mOverlayPaths, k.mLibDirs, k.mDisplayId,
                        k.mOverrideConfiguration, k.mCompatInfo, k.mLoaders).hashCode(), k.hashCode());
            }
        }
        assertTrue(renamed > 0);
        // reset fetches the resources manager's tables again, and leaves them whole
        Collection<?> references = (Collection<?>) ReflectUtils.getFieldValue(ResourcesManager.getInstance(), "mResourceReferences");
        // The references collection was taken before reset and must still hold entries afterwards,
        // as must the key map.
        patcher.reset();
        assertFalse(references.isEmpty());
        assertFalse(impls.isEmpty());
        patcher.destroy();
    }

    @Test
    public void resFixerRestoresIconsLabelsAndThemes() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(app.getPackageResourcePath(), PackageManager.GET_ACTIVITIES);
        // Theme and icon ids are set on the first activity before the fixer is built, so the fixer
        // records these values.
        pi.activities[0].theme = 0x7f0b0001;
        pi.activities[0].icon = 0x7f020002;
        assertEquals(app.getApplicationInfo().labelRes, pi.applicationInfo.labelRes);
        ResFixer fixer = new ResFixer(pi);
        // a fixer for another package keeps its entries to itself
        PackageInfo otherPi = app.getPackageManager().getPackageArchiveInfo(app.getPackageResourcePath(), PackageManager.GET_ACTIVITIES);
        otherPi.activities[0].theme = 0x7f0b0009;
        // This second fixer records a different theme, yet the first fixer still hands back
        // 0x7f0b0001 below.
        new ResFixer(otherPi);

        ActivityInfo ai = new ActivityInfo();
        ai.name = pi.activities[0].name;
        ai.applicationInfo = new ApplicationInfo();
        // The lookup goes by activity name, copying theme, icon and the application's labelRes.
        fixer.fixThemeForActivityInfo(ai);
        assertEquals(0x7f0b0001, ai.theme);
        assertEquals(0x7f020002, ai.icon);
        assertEquals(pi.applicationInfo.labelRes, ai.applicationInfo.labelRes);

        ActivityInfo other = new ActivityInfo();
        other.name = "some.Other";
        other.applicationInfo = new ApplicationInfo();
        // A name the fixer does not know gets nothing, so icon and labelRes stay 0, while the
        // known name has resource info.
        fixer.fixThemeForComponentInfo(other);
        assertEquals(0, other.icon);
        assertEquals(0, other.applicationInfo.labelRes);
        assertNotNull(fixer.getResourceInfo(ai.name));
    }
}
