/*
 * Exercises ZipUtils against real files in a per-test TemporaryFolder, using FileUtils to write
 * inputs and read results back. The first test takes a folder with one nested file through zip,
 * entry lookups, full extraction and both single-entry extractors. The second test gives extract a
 * handmade archive with a parent-path entry, a missing archive and a non-zip file, then makes zip
 * fail.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAFolderAndExtractsIt() throws Exception {
        File src = tmp.newFolder("src");
        FileUtils.writeToFile(new File(src, "a.txt"), "alpha");
        // The folder d is never created here, so this relies on writeToFile making missing parent
        // folders.
        FileUtils.writeToFile(new File(src, "d/b.txt"), "beta");
        String zip = new File(tmp.getRoot(), "out.zip").getPath();

        assertTrue(ZipUtils.zip(src.getPath(), zip));
        // a.txt, d/ and d/b.txt
        assertEquals(3, ZipUtils.getZipEntryCnt(zip));
        assertTrue(ZipUtils.contain(zip, "d/b.txt"));
        assertFalse(ZipUtils.contain(zip, "b.txt"));

        File all = new File(tmp.getRoot(), "all");
        assertEquals(0, ZipUtils.extract(zip, all.getPath()));
        assertEquals("alpha", FileUtils.readFile(new File(all, "a.txt")));
        assertEquals("beta", FileUtils.readFile(new File(all, "d/b.txt")));

        File one = new File(tmp.getRoot(), "one/renamed.txt");
        assertTrue(ZipUtils.extractFile(zip, "d/b.txt", one.getPath()));
        assertEquals("beta", FileUtils.readFile(one));
        // Only renamed.txt is in one/, so extractFile writes the entry straight to the given path
        // without recreating its d folder.
        assertEquals(1, one.getParentFile().list().length);
        assertFalse(ZipUtils.extractFile(zip, "d/missing.txt", one.getPath()));

        File single = new File(tmp.getRoot(), "single.txt");
        assertTrue(ZipUtils.unzipFile(zip, "a.txt", single.getPath()));
        assertEquals("alpha", FileUtils.readFile(single));
        assertFalse(ZipUtils.unzipFile(zip, "missing", single.getPath()));
    }

    @Test
    public void extractSkipsParentPathsAndReportsBadInput() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write('x');
            zos.putNextEntry(new ZipEntry("ok.txt"));
            zos.write('y');
        }
        File out = tmp.newFolder("out");
        // Extraction still returns 0 although the ../evil.txt entry is skipped; the next line
        // checks nothing was written one level above out.
        assertEquals(0, ZipUtils.extract(zip.getPath(), out.getPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertEquals("y", FileUtils.readFile(new File(out, "ok.txt")));

        assertEquals(-10, ZipUtils.extract(new File(tmp.getRoot(), "none.zip").getPath(), out.getPath()));
        // A plain text file is not an archive, and counting its entries gives 0 rather than
        // throwing.
        assertEquals(0, ZipUtils.getZipEntryCnt(new File(out, "ok.txt").getPath()));

        // a file in a subfolder that can't be read fails the whole zip
        File src = tmp.newFolder("src");
        // The link points at gone, which is never created, so the link inside src/d dangles.
        Files.createSymbolicLink(new File(tmp.newFolder("src", "d"), "gone.txt").toPath(), new File(tmp.getRoot(), "gone").toPath());
        assertFalse(ZipUtils.zip(src.getPath(), new File(tmp.getRoot(), "part.zip").getPath()));
    }
}
