/*
 * Checks that AssetsUtils opens, reads and copies the bundled sample.txt asset, and that a missing
 * asset gives null or false without throwing.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetsUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensReadsAndCopiesAssets() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The caller owns the returned stream, so try-with-resources closes it.
        try (InputStream in = AssetsUtils.getAssetsIntputSteam(c, "sample.txt")) {
            assertEquals('a', in.read());
        }
        assertEquals("asset text\n", AssetsUtils.readStringAssets(c, "sample.txt"));
        // The text "asset text\n" is 11 ASCII bytes.
        assertEquals(11, AssetsUtils.readAssets(c, "sample.txt").length);

        File out = new File(tmp.getRoot(), "copy/sample.txt");
        // The copy creates the missing copy folder under the temporary root.
        assertTrue(AssetsUtils.copyAsset(c, "sample.txt", out.getPath()));
        assertEquals("asset text\n", FileUtils.readFile(out));

        assertNull(AssetsUtils.getAssetsIntputSteam(c, "missing"));
        assertNull(AssetsUtils.readAssets(c, "missing"));
        assertFalse(AssetsUtils.copyAsset(c, "missing", out.getPath()));
    }
}
