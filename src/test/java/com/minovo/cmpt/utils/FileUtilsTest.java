/*
 * Checks FileUtils in a temporary folder: directory copy, rename, scan and delete; byte, text,
 * line, part and JSON I/O; byte search across read buffers; size text; an exclusive file lock; and
 * pruning by modification time. The file helper writes text, creating the parent folder when
 * needed, and asserts that the write worked.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        assertTrue(FileUtils.writeToFile(f, text));
        return f;
    }

    @Test
    public void copiesMovesScansAndDeletes() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        file(new File(src, "sub"), "b.txt", "beta");

        File dst = new File(tmp.getRoot(), "out/dst");
        // The target's parent, out, does not exist yet and is created.
        assertTrue(FileUtils.copyDirectory(src.getPath(), dst.getPath()));
        assertEquals("beta", FileUtils.readFile(new File(dst, "sub/b.txt")));

        File moved = new File(dst, "moved.txt");
        // After the rename, dst holds moved.txt and sub/b.txt.
        assertTrue(FileUtils.renameFile(new File(dst, "a.txt"), moved));
        assertEquals("alpha", FileUtils.readFile(moved.getPath()));

        final List<String> seen = new ArrayList<>();
        // The callback gets full paths, so the dst prefix is cut off before comparing.
        FileUtils.scanDir(dst, (path, isDir) -> seen.add((isDir ? "d:" : "f:") + path.substring(dst.getPath().length())));
        // a directory is reported before its contents
        assertTrue(seen.indexOf("d:/sub") < seen.indexOf("f:/sub/b.txt"));
        // Three entries: moved.txt, the sub folder and sub/b.txt.
        assertEquals(3, seen.size());

        // false keeps the top folder and removes only its contents.
        assertTrue(FileUtils.delDir(dst, false));
        assertTrue(dst.isDirectory());
        assertEquals(0, dst.list().length);
        assertTrue(FileUtils.delete(src));
        assertFalse(src.exists());
        // A source that no longer exists gives false.
        assertFalse(FileUtils.copyDirectory(src, dst));
    }

    /** A failing file in a subfolder is passed over there too, and the rest is still copied. */
    @Test
    public void copyDirectoryIgnoreFailGoesOnInSubfolders() throws Exception {
        File src = tmp.newFolder("src");
        File sub = new File(src, "sub");
        for (String n : new String[]{"a", "b", "c", "d"}) {
            file(sub, n, n);
        }
        // listFiles gives no fixed order, so the test takes whichever entry comes last instead of
        // naming one.
        File[] listed = sub.listFiles();
        File dst = tmp.newFolder("dst");
        // every file but the last one listed fails: a folder stands where it would be written
        for (int i = 0; i < listed.length - 1; i++) {
            assertTrue(new File(dst, "sub/" + listed[i].getName()).mkdirs());
        }
        String last = listed[listed.length - 1].getName();

        // Without ignoring failures, the copy reports false.
        assertFalse(FileUtils.copyDirectory(src, dst, false));
        // With failures ignored it returns true, even though three files could not be written.
        assertTrue(FileUtils.copyDirectory(src, dst, true));
        assertEquals(last, FileUtils.readFile(new File(dst, "sub/" + last)));
    }

    @Test
    public void readsAndWritesBytesTextLinesPartsAndJson() throws Exception {
        File f = new File(tmp.getRoot(), "x/data.bin");
        byte[] data = {1, 2, 3, 4, 5, 6};
        // Offset 2 and length 3 write the bytes 3, 4 and 5, and the missing x folder is created.
        assertTrue(FileUtils.writeBytes(f, data, 2, 3));
        assertArrayEquals(new byte[]{3, 4, 5}, FileUtils.readBytes(f));
        assertNull(FileUtils.readBytes(new File(tmp.getRoot(), "none")));

        // 9 overwrites position 1, while 8 and 7 at position 5 go past the 3-byte end, so
        // positions 3 and 4 become zero and the file grows to 7 bytes.
        assertTrue(FileUtils.writePartData(f.getPath(), new long[]{1, 5}, new byte[][]{{9}, {8, 7}}));
        byte[] part = new byte[8];
        // The return is the count read, 7 here, which is fewer than the 8-byte buffer.
        assertEquals(7, FileUtils.readPartData(f, 0, part));
        assertArrayEquals(new byte[]{3, 9, 5, 0, 0, 8, 7}, Arrays.copyOf(part, 7));
        // Reading at the end of the file gives -1, and a missing file gives -2.
        assertEquals(-1, FileUtils.readPartData(f, 7, part));
        assertEquals(-2, FileUtils.readPartData(new File(tmp.getRoot(), "none"), 0, part));

        File t = new File(tmp.getRoot(), "t.txt");
        assertTrue(FileUtils.writeToFile(t, "one", false));
        // true appends, and false replaces.
        assertTrue(FileUtils.writeToFile(t, "two", true));
        assertEquals("onetwo", FileUtils.readFile(t));

        assertTrue(FileUtils.writeLines(Arrays.asList("a", null, "c"), t));
        // A null line is written as an empty line.
        assertEquals(Arrays.asList("a", "", "c"), FileUtils.readLines(t));
        assertNull(FileUtils.readLines(new File(tmp.getRoot(), "none")));

        String json = new File(tmp.getRoot(), "j/conf.json").getPath();
        assertTrue(FileUtils.saveJsonToFile(json, new JSONObject().put("k", 5)));
        assertEquals(5, FileUtils.loadJsonFromFile(json).getInt("k"));
        // Text that is not JSON gives null.
        assertNull(FileUtils.loadJsonFromFile(t.getPath()));
    }

    @Test
    public void findsBytesAcrossReadsAndFormatsSizes() throws Exception {
        byte[] big = new byte[20000];
        big[9000] = 'K';
        big[9001] = 'Y';
        big[15] = 'Z';
        // across the first two 8 KiB reads
        big[8191] = 'A';
        // The match starts at 8191 and must still be found even though its two bytes land in
        // different reads.
        big[8192] = 'B';
        File f = new File(tmp.getRoot(), "big");
        assertTrue(FileUtils.writeToFile(f, big));
        assertEquals(9000, FileUtils.findBytesInFile(f.getPath(), new byte[]{'K', 'Y'}));
        assertEquals(8191, FileUtils.findBytesInFile(f.getPath(), new byte[]{'A', 'B'}));
        assertEquals(-1, FileUtils.findBytesInFile(f.getPath(), new byte[]{'Q'}));
        // Each pattern gets its first offset, but a pattern that is not found gives 0 in this
        // form, not -1.
        assertArrayEquals(new long[]{15, 9000, 0, 8191},
                FileUtils.findBytesInFile(f.getPath(), new byte[][]{{'Z'}, {'K', 'Y'}, {'Q'}, {'A', 'B'}}));

        assertEquals("0", FileUtils.convertFileSize(0));
        // Below 1024 the count stays in bytes, with a grouping comma.
        assertEquals("1,023 B", FileUtils.convertFileSize(1023));
        // 1536 / 1024 = 1.5.
        assertEquals("1.5 KB", FileUtils.convertFileSize(1536));
        // 3 << 20 is 3,145,728 bytes, which is 3 × 1024 × 1024.
        assertEquals("3 MB", FileUtils.convertFileSize(3L << 20));
    }

    @Test
    public void lockFileIsExclusiveUntilUnlocked() throws Throwable {
        File lock = new File(tmp.getRoot(), "lock");
        Pair<FileLock, FileOutputStream> p = FileUtils.lockFile(lock);
        try (RandomAccessFile other = new RandomAccessFile(lock, "rw")) {
            // Within one JVM an overlapping lock on the same file throws at once, which shows that
            // the first lock is held.
            other.getChannel().tryLock(0, 1, false);
            fail("the lock is held");
        } catch (OverlappingFileLockException expected) {
        }
        FileUtils.unlockFile(p);
        // After unlockFile the same file can be locked again.
        Pair<FileLock, FileOutputStream> again = FileUtils.lockFile(lock);
        assertTrue(again.first.isValid());
        FileUtils.unlockFile(again);
    }

    @Test
    public void deleteFilesByLastModifyTimeKeepsTheNewest() throws Exception {
        File dir = tmp.newFolder("logs");
        for (int i = 0; i < 4; i++) {
            File f = file(dir, "f" + i, "" + i);
            // The times run from 1,000,000 to 4,000,000 ms, so f3 is the newest and f0 the oldest.
            assertTrue(f.setLastModified(1000000L * (i + 1)));
        }
        // Keeping 2 deletes f0 and f1.
        assertTrue(FileUtils.deleteFilesByLastModifyTime(dir.getPath(), 2));
        List<String> left = Arrays.asList(dir.list());
        assertEquals(2, left.size());
        assertTrue(left.contains("f2") && left.contains("f3"));
        // A negative count is refused with false.
        assertFalse(FileUtils.deleteFilesByLastModifyTime(dir.getPath(), -1));
    }
}
