/*
 * Checks CipherUtils: the password block cipher on bytes and files, the int-keyed xor, the two
 * hash families, little-endian number packing, hex text and the unique ids. The random helper
 * gives repeatable bytes and is reused by CryptoUtilsTest.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes each size give the same bytes on every run.
        new Random(n).nextBytes(b);
        return b;
    }

    /** Whole 8 KiB blocks, then 16-byte blocks, then a tail that is only xor-ed. */
    @Test
    public void blockCipherRoundTripsBytesAndFiles() throws Exception {
        byte[] pwd = "secret".getBytes(StandardCharsets.US_ASCII);
        // 8232 bytes: one 8192-byte block, then two 16-byte blocks, then an 8-byte tail.
        byte[] plain = random(8192 + 40);
        byte[] enc = CipherUtils.encrypt(pwd, plain);
        assertEquals(plain.length, enc.length);
        // The 40 bytes after the 8 KiB block must change as well.
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 8192, 8232), Arrays.copyOfRange(enc, 8192, 8232)));
        assertArrayEquals(plain, CipherUtils.decrypt(pwd, enc));

        File in = new File(tmp.getRoot(), "in");
        File out = new File(tmp.getRoot(), "o/enc");
        File back = new File(tmp.getRoot(), "back");
        FileUtils.writeToFile(in, plain);
        assertEquals(true, CipherUtils.encryptFile(pwd, in.getPath(), out.getPath()));
        // The file form writes exactly what the in-memory form produced.
        assertArrayEquals(enc, FileUtils.readBytes(out));
        assertEquals(true, CipherUtils.decryptFile(pwd, out.getPath(), back.getPath()));
        assertArrayEquals(plain, FileUtils.readBytes(back));
        // whole-file form: at most one block
        assertNull(CipherUtils.encryptFile(pwd, in.getPath()));
        // 8232 bytes are over the one-block limit, so null came back, while 100 bytes fit.
        FileUtils.writeToFile(in, Arrays.copyOf(plain, 100));
        assertArrayEquals(Arrays.copyOf(plain, 100), CipherUtils.decrypt(pwd, CipherUtils.encryptFile(pwd, in.getPath())));
    }

    @Test
    public void xorHashesAndConversions() throws Exception {
        byte[] data = random(11);
        byte[] copy = data.clone();
        // The key's bytes are applied low byte first: 0x78, 0x56, 0x34, 0x12.
        CipherUtils.xorData(copy, 0x12345678);
        assertEquals((byte) (data[0] ^ 0x78), copy[0]);
        assertEquals((byte) (data[3] ^ 0x12), copy[3]);
        // the tail: two bytes with the low short, one with the low byte
        assertEquals((byte) (data[9] ^ 0x56), copy[9]);
        // 11 bytes make two whole ints, then bytes 8 and 9 take 0x5678 and byte 10 takes 0x78.
        assertEquals((byte) (data[10] ^ 0x78), copy[10]);
        CipherUtils.xorData(copy, 0x12345678);
        // Xor with the same key a second time gives the input back.
        assertArrayEquals(data, copy);

        File in = new File(tmp.getRoot(), "in");
        File x = new File(tmp.getRoot(), "x");
        FileUtils.writeToFile(in, data);
        CipherUtils.xorFile(in, x, 7);
        byte[] xored = data.clone();
        CipherUtils.xorData(xored, 7);
        assertArrayEquals(xored, FileUtils.readBytes(x));

        String text = "Hello, hash";
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // With seed 0, hashForJ matches Java's String.hashCode on this ASCII text, and the file
        // form gives the same value.
        assertEquals(text.hashCode(), CipherUtils.hashForJ(bytes, 0));
        assertEquals(text.hashCode(), CipherUtils.hashForJFile(in2(text)));
        assertEquals(CipherUtils.hashForC(bytes, 0), CipherUtils.hashForCFile(in2(text)));
        assertEquals(CipherUtils.hashForC(bytes, 0), CipherUtils.hashForC(text.toCharArray(), 0));
        // A fixed expected value pins the C-style hash, so a change to it shows up here.
        assertEquals(0x67894, CipherUtils.hashForC("abcd".getBytes(StandardCharsets.US_ASCII), 0));

        byte[] b = new byte[8];
        CipherUtils.int2bytes(b, 0, 0x01020304);
        // Little-endian: the lowest byte, 4, lands first, and the last four bytes stay untouched.
        assertArrayEquals(new byte[]{4, 3, 2, 1, 0, 0, 0, 0}, b);
        assertEquals(0x01020304, CipherUtils.bytes2int(b, 0));
        CipherUtils.long2bytes(b, 0, 0x8877665544332211L);
        assertEquals(0x8877665544332211L, CipherUtils.bytes2long(b, 0));
        CipherUtils.short2bytes(b, 0, (short) 0xBEEF);
        assertEquals((short) 0xBEEF, CipherUtils.bytes2short(b, 0));
        // The default is lower-case hex, and false gives upper case.
        assertEquals("0aff", CipherUtils.bytesToHexString(new byte[]{10, -1}));
        assertEquals("0AFF", CipherUtils.bytesToHexString(new byte[]{10, -1}, false));
    }

    private File in2(String text) throws Exception {
        // newFile creates a fresh file on each call, so each hash call reads its own copy.
        File f = tmp.newFile();
        FileUtils.writeToFile(f, text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** The low half must not sign-extend over the hash in the high half. */
    @Test
    public void uniqueIdsKeepBothHalves() {
        byte[] data = "abc\u00e9".getBytes(StandardCharsets.UTF_8);
        // The high 32 bits, 0x00677ed9, survive even though the low half, 0xfffa98e1, has its top
        // bit set; the string form drops the leading zeros.
        assertEquals(0x00677ed9fffa98e1L, CipherUtils.uniqueLong(data));
        assertEquals("677ed9fffa98e1", CipherUtils.uniqueString(data));
        assertEquals(0, CipherUtils.uniqueLong(""));
    }
}
