/*
 * Robolectric tests of PluginUtils. They cover parsing a PackageInfo from an APK with a cache file
 * that is used only while it is newer than the APK, lookup by package name that writes its own
 * cache, and saving SigningInfo and attaching it to parsed package info. The last test adds native
 * library folders and dex files to a PathClassLoader.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import dalvik.system.PathClassLoader;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app's own resource APK is an APK file here. */
    @Test
    public void packageInfoIsCachedAndReadBackWhileTheCacheIsNewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getPackageResourcePath());
        File cache = new File(tmp.getRoot(), "pi.cache");

        // The first parse reads the APK with GET_ACTIVITIES and writes the cache file; the
        // expected version and first activity come from the test app's own manifest.
        PackageInfo pi = PluginUtils.getPackageInfoByFile(app, apk.getPath(), PackageManager.GET_ACTIVITIES, cache.getPath(), null);
        assertEquals("1.0.11", pi.versionName);
        assertEquals("com.minovo.cmpt.demo.main.VoicerActivity", pi.activities[0].name);
        assertTrue(cache.isFile());

        // a newer cache is read instead of the APK
        PackageInfo cached = new PackageInfo();
        cached.packageName = pi.packageName;
        cached.versionName = "cached";
        assertTrue(PluginUtils.savePackageInfo(cached, cache));
        // The cache's modification time is set ten seconds after the APK's, so it counts as newer
        // and its "cached" version is returned even though the flags are now 0.
        assertTrue(cache.setLastModified(apk.lastModified() + 10000));
        assertEquals("cached", PluginUtils.getPackageInfoByFile(app, apk.getPath(), 0, cache.getPath(), null).versionName);

        // a stale one is read again from the APK
        assertTrue(cache.setLastModified(apk.lastModified() - 10000));
        assertEquals("1.0.11", PluginUtils.getPackageInfoByFile(app, apk.getPath(), 0, cache.getPath(), null).versionName);

        // ts gets a modification time ten seconds after the cache's and is passed as the timestamp
        // path. The lookup by name writes its result to byName, which did not exist before, as
        // loadPackageInfo shows.
        File ts = tmp.newFile("ts");
        assertTrue(ts.setLastModified(cache.lastModified() + 10000));
        File byName = new File(tmp.getRoot(), "name.cache");
        pi = PluginUtils.getPackageInfoByName(app, app.getPackageName(), 0, ts.getPath(), byName.getPath(), null);
        assertEquals(app.getPackageName(), pi.packageName);
        assertEquals(app.getPackageName(), PluginUtils.loadPackageInfo(byName).packageName);
    }

    @Test
    public void signingInfoIsSavedAndLoadedWithThePackageInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature signer = new Signature("30820102");
        // Robolectric's SigningInfo keeps its signers itself
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[]{signer});
        File siFile = new File(tmp.getRoot(), "si");
        // The signers saved to the file are read back unchanged.
        assertTrue(PluginUtils.saveSigningInfo(siFile, si));
        assertArrayEquals(new Signature[]{signer}, PluginUtils.loadSigningInfo(siFile).getApkContentsSigners());

        // Given the signing file path, the parsed info carries exactly the saved signer, both in
        // signatures and in signingInfo.
        PackageInfo pi = PluginUtils.getPackageInfoByFile(app, app.getPackageResourcePath(), 0,
                new File(tmp.getRoot(), "pi").getPath(), siFile.getPath());
        assertArrayEquals(new Signature[]{signer}, pi.signatures);
        assertArrayEquals(new Signature[]{signer}, pi.signingInfo.getApkContentsSigners());
    }

    /** Through CmnInitor, into a BaseDexClassLoader; a loader of another kind takes nothing. */
    @Test
    public void dexAndNativeLibrariesAreAddedToTheClassLoader() throws Exception {
        File libs = tmp.newFolder("libs");
        // An empty libplugin.so is enough: once the folder is added, findLibrary("plugin") maps
        // the short name to that file's path.
        assertTrue(new File(libs, "libplugin.so").createNewFile());
        PathClassLoader loader = new PathClassLoader("", getClass().getClassLoader());
        assertTrue(PluginUtils.addLib(loader, libs.getPath(), 0));
        assertEquals(new File(libs, "libplugin.so").getPath(), loader.findLibrary("plugin"));

        File opt = new File(tmp.getRoot(), "opt");
        File dex = new File(tmp.getRoot(), "plugin.dex");
        // The dex file is never created, yet loadDex still returns true and creates the
        // optimized-output folder.
        assertTrue(PluginUtils.loadDex(loader, dex.getPath(), opt.getPath(), 1));
        assertTrue(opt.isDirectory());

        assertFalse(PluginUtils.loadDex(getClass().getClassLoader(), dex.getPath(), opt.getPath(), 1));
        assertFalse(PluginUtils.addLib(getClass().getClassLoader(), libs.getPath(), 0));
    }
}
