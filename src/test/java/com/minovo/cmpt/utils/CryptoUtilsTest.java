/*
 * Round-trips data through AES and RSA as bytes, Base64 text and files, checks RSA block sizes and
 * signatures, and pins MD5 and SHA-1 digests to fixed values. Each test writes its files under a
 * fresh temporary folder.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;

/** AESUtils, RSAUtils and MD5Utils, with their Base64 text. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aesCbcBytesBase64AndFiles() throws Exception {
        // The key comes from the seed alone: the same seed gives the same 16 bytes, and another
        // seed gives different ones.
        byte[] key = AESUtils.generateKey("seed".getBytes(StandardCharsets.US_ASCII));
        assertEquals(16, key.length);
        assertArrayEquals(key, AESUtils.generateKey("seed".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(Arrays.equals(key, AESUtils.generateKey("seed2".getBytes(StandardCharsets.US_ASCII))));

        byte[] plain = CipherUtilsTest.random(1000);
        byte[] enc = AESUtils.encrypt(key, plain);
        // 1000 bytes are padded up to the next multiple of 16: 63 × 16 = 1008.
        assertEquals(1008, enc.length);
        assertArrayEquals(plain, AESUtils.decrypt(key, enc));

        String text = AESUtils.encryptBase64(key, plain);
        // The Base64 text is the encrypt output, encoded.
        assertArrayEquals(enc, Base64Utils.decode(text));
        assertArrayEquals(plain, AESUtils.decryptBase64(key, text));
        // decryptBase64 accepts the key and the text in either order.
        assertArrayEquals(plain, AESUtils.decryptBase64(text, key));

        File in = new File(tmp.getRoot(), "in");
        File out = new File(tmp.getRoot(), "out");
        File back = new File(tmp.getRoot(), "back");
        FileUtils.writeToFile(in, plain);
        assertTrue(AESUtils.encryptFile(key, in.getPath(), out.getPath()));
        // The file holds the same bytes as the in-memory result.
        assertArrayEquals(enc, FileUtils.readBytes(out));
        assertTrue(AESUtils.decryptFile(key, out, back));
        assertArrayEquals(plain, FileUtils.readBytes(back));

        String keyFile = new File(tmp.getRoot(), "k/key").getPath();
        assertTrue(AESUtils.generateKeyFile("seed".getBytes(StandardCharsets.US_ASCII), keyFile));
        // The key file holds the raw 16 key bytes.
        assertArrayEquals(key, FileUtils.readBytes(keyFile));
        // a key of the wrong size gives null, not an exception
        assertNull(AESUtils.encrypt(new byte[5], plain));
    }

    @Test
    public void rsaEitherKeyBase64TextFilesAndSignatures() throws Exception {
        // first is the private key and second the public one, as the names below use them.
        Pair<Key, Key> keys = RSAUtils.createKeys();
        byte[] priv = Base64Utils.decode(RSAUtils.getBase64KeyString(keys.first));
        byte[] pub = Base64Utils.decode(RSAUtils.getBase64KeyString(keys.second));

        // longer than one 245-byte block
        byte[] plain = CipherUtilsTest.random(600);
        // In every call here the flag is true where the public key is passed and false for the
        // private one.
        byte[] enc = RSAUtils.encrypt(plain, pub, true);
        // 600 bytes split into 245, 245 and 110, and each part gives a 256-byte block.
        assertEquals(3 * 256, enc.length);
        assertArrayEquals(plain, RSAUtils.decrypt(enc, priv, false));
        // Encryption with the private key is undone with the public key.
        assertArrayEquals(plain, RSAUtils.decrypt(RSAUtils.encrypt(plain, priv, false), pub, true));
        // Offset 10 and length 20 encrypt only bytes 10 to 29.
        assertArrayEquals(Arrays.copyOfRange(plain, 10, 30),
                RSAUtils.decrypt(RSAUtils.encrypt(plain, 10, 20, pub, true), priv, false));
        // Decrypting with the wrong kind of key gives null without throwing.
        assertNull(RSAUtils.decrypt(enc, pub, false));

        File in = new File(tmp.getRoot(), "in");
        File out = new File(tmp.getRoot(), "out");
        File back = new File(tmp.getRoot(), "back");
        FileUtils.writeToFile(in, plain);
        assertTrue(RSAUtils.encryptFile(in.getPath(), out.getPath(), pub, true));
        assertTrue(RSAUtils.decryptFile(out, back, priv, false));
        assertArrayEquals(plain, FileUtils.readBytes(back));

        byte[] sign = RSAUtils.sign(plain, priv);
        assertNotNull(sign);
        assertTrue(RSAUtils.verify(plain, pub, sign));
        plain[0] ^= 1;
        // One flipped bit in the data makes the old signature fail.
        assertFalse(RSAUtils.verify(plain, pub, sign));
    }

    /** A 1024-bit key takes 117-byte blocks to 128 bytes, in bytes and in files. */
    @Test
    public void rsaBlocksFollowTheKeySize() throws Exception {
        Pair<Key, Key> keys = RSAUtils.createKeys(1024);
        // getEncoded gives the same raw form that the Base64 key text decodes to above.
        byte[] priv = keys.first.getEncoded();
        byte[] pub = keys.second.getEncoded();
        byte[] plain = CipherUtilsTest.random(300);
        byte[] enc = RSAUtils.encrypt(plain, priv, false);
        // 300 bytes split into 117, 117 and 66, which makes three 128-byte blocks.
        assertEquals(3 * 128, enc.length);
        assertArrayEquals(plain, RSAUtils.decrypt(enc, pub, true));

        File in = new File(tmp.getRoot(), "in");
        File out = new File(tmp.getRoot(), "out");
        File back = new File(tmp.getRoot(), "back");
        FileUtils.writeToFile(in, plain);
        assertTrue(RSAUtils.encryptFile(in, out, pub, true));
        // The File overload writes the same block layout.
        assertEquals(3 * 128, out.length());
        assertTrue(RSAUtils.decryptFile(out.getPath(), back.getPath(), priv, false));
        assertArrayEquals(plain, FileUtils.readBytes(back));
    }

    @Test
    public void md5OfTextBytesFilesAndPrefixesAndSha1() throws Exception {
        // The standard MD5 test value for abc, in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.md5WithString("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                MD5Utils.md5WithByte("abc".getBytes(StandardCharsets.US_ASCII)));
        File f = new File(tmp.getRoot(), "f");
        FileUtils.writeToFile(f, "abcdef");
        assertEquals(MD5Utils.md5WithString("abcdef"), MD5Utils.md5WithFile(f));
        // The length limit hashes only the first 3 bytes, abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.md5WithFile(f, 3));
        // A limit past the end hashes the whole file.
        assertEquals(MD5Utils.md5WithString("abcdef"), MD5Utils.md5WithFile(f, 100));
        // A limit of 0 digests no bytes at all.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.md5WithFile(f, 0));
        assertNull(MD5Utils.md5WithFile(new File(tmp.getRoot(), "none")));
        // The standard SHA-1 test value for abc; false gives upper-case hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D",
                MD5Utils.sha1("abc".getBytes(StandardCharsets.US_ASCII), false));
    }
}
