/*
 * Encrypts and decrypts byte arrays and files with AES, and also offers XOR masking, two integer
 * hashes, little-endian packing, hex formatting and compact fingerprints. Each static encrypt or
 * decrypt call builds a CipherItem, which turns the password into a 32-byte key with formatKeys,
 * sets up one AES/CBC/NoPadding Cipher for that direction, and keeps an ELF-style hash of the raw
 * password. CipherItem.cipher passes whole 8 KiB chunks and whole 16-byte blocks to AES, and
 * XOR-masks any trailing partial block with that hash through the utils_byte4/2/1_xor chain. The
 * XOR helpers read and write words through the little-endian bytes2int/int2bytes family, and the
 * unique* methods build on the same ELF hash.
 */
package com.minovo.cmpt.utils;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

    /**
     * Each chunk of this size goes to its own doFinal call, which resets the cipher, so every
     * chunk starts again from the IV; it is also the largest file cipher(File) accepts.
     */
    private static final int CIPHER_CHUNK_SIZE = 8 * 1024;
    /**
     * 32 bytes gives an AES-256 key.
     */
    private static final int AES_KEY_SIZE = 32;
    /**
     * AES block length; it sets how many key bytes form the IV and where the unencrypted tail
     * begins.
     */
    private static final int KEY_BLOCK_SIZE = 16;
    /**
     * Lower-case hex digits indexed by nibble value; upper case is produced later by toUpperCase.
     */
    private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f' };

    /**
     * The result has the same length as data, because no padding is added and the tail is
     * XOR-masked in place; it is null when ciphering fails.
     */
    public static byte[] encrypt(byte[] pwd, byte[] data) {
        final CipherItem item = new CipherItem(pwd, true);

        return item.cipherBytes(data, 0, data.length);
    }

    /**
     * Returns null for a path that is not a regular file; the whole file is read into memory, so
     * cipher(File) returns null for empty files or files over 8192 bytes.
     */
    public static byte[] encryptFile(byte[] pwd, String file) {
        final File f = new File(file);
        if (!f.isFile()) {
            return null;
        }
        final CipherItem item = new CipherItem(pwd, true);

        return item.cipher(f);
    }

    /**
     * Parent directories of the output are created first so the FileOutputStream in cipher(File,
     * File) can open it.
     */
    public static boolean encryptFile(byte[] pwd, String fileIn, String fileOut) {
        final File f1 = new File(fileIn);
        if (!f1.isFile()) {
            return false;
        }
        final File f2 = new File(fileOut);
        FileUtils.mkParentDirs(f2);
        final CipherItem item = new CipherItem(pwd, true);

        return item.cipher(f1, f2);
    }

    /**
     * The same chunk, block and tail rules as encrypt apply in reverse, so the output length
     * equals the input length.
     */
    public static byte[] decrypt(byte[] pwd, byte[] data) {
        final CipherItem item = new CipherItem(pwd, false);

        return item.cipherBytes(data, 0, data.length);
    }

    public static byte[] decryptFile(byte[] pwd, String file) {
        final File f = new File(file);
        if (!f.isFile()) {
            return null;
        }
        final CipherItem item = new CipherItem(pwd, false);

        return item.cipher(f);
    }

    public static boolean decryptFile(byte[] pwd, String fileIn, String fileOut) {
        final File f1 = new File(fileIn);
        if (!f1.isFile()) {
            return false;
        }
        final File f2 = new File(fileOut);
        FileUtils.mkParentDirs(f2);
        final CipherItem item = new CipherItem(pwd, false);

        return item.cipher(f1, f2);
    }

    /**
     * Returns null for an empty password, and createCipher then gives up. A 32-byte password is
     * returned as the same array, a longer one is cut to its first 32 bytes, and a shorter one is
     * repeated: a 5-byte password fills bytes 0-4, 5-9 and so on up to 25-29, and then its first
     * two bytes fill 30-31.
     */
    private static byte[] formatKeys(byte[] pwd) {
        if (pwd.length <= 0) {
            return null;
        }
        if (pwd.length == AES_KEY_SIZE) {
            return pwd;
        }

        final byte[] n = new byte[AES_KEY_SIZE];
        if (AES_KEY_SIZE < pwd.length) {
            System.arraycopy(pwd, 0, n, 0, n.length);
        } else {
            // repeat the short password until the key is filled
            int src = 0;
            int dst = 0;
            while (dst < n.length) {
                // src restarts at 0 on every pass, and the dst bound in the inner loop stops a
                // pass part-way through the password.
                src = 0;
                while (src < pwd.length && dst < n.length) {
                    n[dst++] = pwd[src++];
                }
            }
        }

        return n;
    }

    /**
     * XORs each byte in the range with the same key byte; the bytes2byte/byte2bytes round trip
     * leaves values unchanged apart from the XOR.
     */
    private static void utils_byte1_xor(byte[] data, int dataOffset, int dataLen, byte key) {
        if (dataLen <= 0) {
            return;
        }
        byte val;
        while (dataLen > 0) {
            val = bytes2byte(data, dataOffset);
            val ^= key;
            byte2bytes(data, dataOffset, val);
            dataOffset++;
            dataLen--;
        }
    }

    /**
     * XORs whole 2-byte little-endian words with key, so for key 0x1234 the bytes b0,b1 become
     * b0^0x34 and b1^0x12; an odd last byte gets only the low key byte.
     */
    private static void utils_byte2_xor(byte[] data, int dataOffset, int dataLen, short key) {
        if (dataLen <= 0) {
            return;
        }
        short val;
        while (2 <= dataLen) {
            val = bytes2short(data, dataOffset);
            val ^= key;
            short2bytes(data, dataOffset, val);
            dataOffset += 2;
            dataLen -= 2;
        }
        if (dataLen > 0) {
            utils_byte1_xor(data, dataOffset, dataLen, (byte) (key & 0xFF));
        }
    }

    /**
     * XORs whole 4-byte little-endian words, so byte k of each word meets key byte k. The leftover
     * goes to the 2-byte then 1-byte helpers with narrower keys: for dataLen 7 the bytes meet key
     * bytes 0,1,2,3,0,1,0. Applying the same key twice restores the data.
     */
    private static void utils_byte4_xor(byte[] data, int dataOffset, int dataLen, int key) {
        if (dataLen <= 0) {
            return;
        }
        int val;
        while (4 <= dataLen) {
            val = bytes2int(data, dataOffset);
            val ^= key;
            int2bytes(data, dataOffset, val);
            dataOffset += 4;
            dataLen -= 4;
        }
        if (dataLen > 0) {
            utils_byte2_xor(data, dataOffset, dataLen, (short) (key & 0xFFFF));
        }
    }

    /**
     * xor data
     */
    public static void xorData(byte[] data, int dataOffset, int dataLen, int key) {
        utils_byte4_xor(data, dataOffset, dataLen, key);
    }

    public static void xorData(byte[] data, int key) {
        utils_byte4_xor(data, 0, data.length, key);
    }

    /**
     * xor file
     */
    public static boolean xorFile(String inFile, String outFile, int key) {
        return xorFile(new File(inFile), new File(outFile), key, 4096);
    }

    public static boolean xorFile(File inFile, File outFile, int key) {
        return xorFile(inFile, outFile, key, 4096);
    }

    /**
     * Each block read is XOR-masked on its own, starting again at key byte 0, and written out. Any
     * error is logged and gives false, though earlier blocks may already be in outFile; both
     * streams are closed in finally.
     */
    public static boolean xorFile(File inFile, File outFile, int key, int blockSize) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);

            final byte[] buffer = new byte[blockSize];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                utils_byte4_xor(buffer, 0, len, key);
                fos.write(buffer, 0, len);
            }

        } catch (Throwable e) {
            Logger.e(e);
            return false;
        } finally {
            FileUtils.closeQuietly(fis);
            FileUtils.closeQuietly(fos);
        }

        return true;
    }

    /**
     * ELF hash
     */
    public static int hashForC(byte[] data, int offset) {
        return hashForC(data, offset, data.length);
    }

    /**
     * ELF-style hash: shift left 4, add the signed byte, then fold the top nibble into bits 4-7
     * and clear it. The loop runs from offset up to but not including index len. The shift by 24
     * is arithmetic, so when bit 31 of g is set the sign bits are also XORed into h, unlike
     * unique, which uses >>>.
     */
    public static int hashForC(byte[] data, int offset, int len) {
        int h = 0;
        int g;
        int i;
        for (i = offset; i < len; i++) {
            h = (h << 4) + data[i];
            g = h & 0xF0000000;
            h ^= g;
            h ^= g >> 24;
        }
        return h;
    }

    /**
     * Same hash as hashForC over the whole file, read in 4096-byte blocks; read errors are logged
     * and give 0, the same value an empty file gives.
     */
    public static int hashForCFile(File file) {
        int h = 0;
        int len;
        int g;
        int i;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            final byte[] buffer = new byte[4096];
            while ((len = fis.read(buffer)) != -1) {
                for (i = 0; i < len; i++) {
                    h = (h << 4) + buffer[i];
                    g = h & 0xF0000000;
                    h ^= g;
                    h ^= g >> 24;
                }

            }
        } catch (Throwable e) {
            Logger.e(e);
            return 0;
        } finally {
            FileUtils.closeQuietly(fis);
        }

        return h;
    }

    /**
     * ELF hash
     */
    public static int hashForC(char[] data, int offset) {
        // Chars are unsigned 16-bit values, so each adds 0 to 65535, unlike the signed bytes of
        // the byte[] variant.
        int h = 0;
        int g;
        int i;
        for (i = offset; i < data.length; i++) {
            h = (h << 4) + data[i];
            g = h & 0xF0000000;
            h ^= g;
            h ^= g >> 24;
        }
        return h;
    }

    /**
     * use ELF hash
     */
    public static int hashForC(String text) {
        // getBytes uses the platform default charset, so the hash of the same text can change with
        // that setting.
        return hashForC(text.getBytes(), 0);
    }

    public static int hashForJ(byte[] data, int offset) {
        return hashForJ(data, offset, data.length);
    }

    /**
     * Polynomial hash h = 31*h + value, as in String.hashCode, but over signed bytes and with len
     * taken as an end index rather than a count.
     */
    public static int hashForJ(byte[] data, int offset, int len) {
        int h = 0;
        int i;
        for (i = offset; i < len; i++) {
            h = 31 * h + data[i];
        }
        return h;
    }

    public static int hashForJ(char[] data, int offset) {
        return hashForJ(data, offset, data.length);
    }

    /**
     * Over the same chars with offset 0 and len equal to their length, this matches
     * String.hashCode.
     */
    public static int hashForJ(char[] data, int offset, int len) {
        int h = 0;
        int i;
        for (i = offset; i < len; i++) {
            h = 31 * h + data[i];
        }
        return h;
    }

    /**
     * use String.hashCode()
     */
    public static int hashForJ(String text) {
        return text.hashCode();
    }

    /**
     * Same 31-multiplier hash over the file's bytes in 4096-byte blocks; errors are logged and
     * give 0.
     */
    public static int hashForJFile(File file) {
        int h = 0;
        int len;
        int i;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            final byte[] buffer = new byte[4096];
            while ((len = fis.read(buffer)) != -1) {
                for (i = 0; i < len; i++) {
                    h = 31 * h + buffer[i];
                }

            }
        } catch (Throwable e) {
            Logger.e(e);
            return 0;
        } finally {
            FileUtils.closeQuietly(fis);
        }

        return h;
    }

    public static void byte2bytes(byte[] result, int offset, byte value) {
        result[offset + 0] = (byte) (value & 0xFF);
    }

    public static byte bytes2byte(byte[] bytes, int offset) {
        int num = (bytes[offset] & 0xFF);
        num &= 0xFF;
        return (byte) num;
    }

    /**
     * little endian
     */
    public static void short2bytes(byte[] result, int offset, short value) {
        // Little endian: 0x1234 is stored as 0x34 then 0x12.
        result[offset + 1] = (byte) ((value & 0xFF00) >> 8);
        result[offset + 0] = (byte) (value & 0xFF);
    }

    public static short bytes2short(byte[] bytes, int offset) {
        // Masking after the shift removes the sign extension of the high byte, so negative bytes
        // do not spill into other bits.
        int num = (bytes[offset] & 0xFF) | (bytes[offset + 1] << 8 & 0xFF00);
        num &= 0xFFFF;
        return (short) num;
    }

    /**
     * little endian
     */
    public static void int2bytes(byte[] result, int offset, int value) {
        // 0x11223344 is stored as 0x44, 0x33, 0x22, 0x11.
        result[offset + 3] = (byte) ((value & 0xFF000000) >> 24);
        result[offset + 2] = (byte) ((value & 0xFF0000) >> 16);
        result[offset + 1] = (byte) ((value & 0xFF00) >> 8);
        result[offset + 0] = (byte) (value & 0xFF);
    }

    public static int bytes2int(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] << 8 & 0xFF00) | (bytes[offset + 2] << 16 & 0xFF0000)
                | (bytes[offset + 3] << 24 & 0xFF000000);
    }

    /**
     * little endian
     */
    public static void long2bytes(byte[] result, int offset, long value) {
        result[offset + 7] = (byte) ((value & 0xFF00000000000000L) >> 56);
        result[offset + 6] = (byte) ((value & 0xFF000000000000L) >> 48);
        result[offset + 5] = (byte) ((value & 0xFF0000000000L) >> 40);
        result[offset + 4] = (byte) ((value & 0xFF00000000L) >> 32);
        result[offset + 3] = (byte) ((value & 0xFF000000L) >> 24);
        result[offset + 2] = (byte) ((value & 0xFF0000L) >> 16);
        result[offset + 1] = (byte) ((value & 0xFF00L) >> 8);
        result[offset + 0] = (byte) (value & 0xFFL);
    }

    public static long bytes2long(byte[] bytes, int offset) {
        // Each byte is widened to long before shifting, because an int shift by 32 or more would
        // wrap the shift distance.
        return bytes[offset] & 0xFFL | ((long) bytes[offset + 1] << 8) & 0xFF00L | ((long) bytes[offset + 2] << 16) & 0xFF0000L
                | ((long) bytes[offset + 3] << 24) & 0xFF000000L | ((long) bytes[offset + 4] << 32) & 0xFF00000000L
                | ((long) bytes[offset + 5] << 40) & 0xFF0000000000L | ((long) bytes[offset + 6] << 48) & 0xFF000000000000L
                | ((long) bytes[offset + 7] << 56) & 0xFF00000000000000L;
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, true);
    }

    /**
     * Returns null for null input; otherwise two digits per byte, high nibble first, e.g. byte
     * 0xAF (value -81) gives 'a' then 'f'.
     */
    public static String bytesToHexString(byte[] data, boolean lowerCase) {
        if (data == null) {
            return null;
        }
        final StringBuilder ret = new StringBuilder(data.length << 1);
        for (byte aData : data) {
            int i = (aData >> 4) & 0x0F;
            ret.append(DIGITS_LOWER[i]);
            i = aData & 0x0F;
            ret.append(DIGITS_LOWER[i]);
        }

        return lowerCase ? ret.toString() : ret.toString().toUpperCase();
    }

    /**
     * Null or empty text gives null; the bytes come from the platform default charset.
     */
    public static Pair<Integer, Integer> unique(String text) {
        if (!TextUtils.isEmpty(text)) {
            return unique(text.getBytes());
        }

        return null;
    }

    /**
     * Returns null for null or empty data. first is an ELF hash using a logical >>> fold; second
     * packs the first byte, the middle byte at index length/2, the last byte and the length.
     */
    public static Pair<Integer, Integer> unique(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        int h = 0;
        int g;
        for (int i = 0; i < data.length; i++) {
            h = (h << 4) + data[i];
            g = h & 0xf0000000;
            h ^= g;
            h ^= g >>> 24;
        }
        // Bytes are sign-extended before the OR, and the 6-bit spacing lets fields overlap. For
        // {1,2,3}: 1 | 2<<6 | 3<<12 | 3<<20 = 0x303081.
        int params = (data[0] | (data[data.length >> 1] << 6) | (data[data.length - 1] << 12) | (data.length << 20));

        return new Pair<>(h, params);
    }

    public static long uniqueLong(String text) {
        if (!TextUtils.isEmpty(text)) {
            return uniqueLong(text.getBytes());
        }
        return 0;
    }

    /**
     * The hash fills the high 32 bits and params the low 32; the 0xFFFFFFFF mask keeps a negative
     * params from overwriting the high half. Empty or null input gives 0.
     */
    public static long uniqueLong(byte[] data) {
        long ret = 0;
        final Pair<Integer, Integer> instance = CipherUtils.unique(data);
        if (instance != null) {
            ret = (((long) instance.first) << 32);
            ret |= instance.second & 0xFFFFFFFFL;
        }

        return ret;
    }

    public static String uniqueString(String text) {
        if (!TextUtils.isEmpty(text)) {
            return uniqueString(text.getBytes());
        }

        return null;
    }

    public static String uniqueString(byte[] data) {
        final Pair<Integer, Integer> instance = CipherUtils.unique(data);
        if (instance != null) {
            // %x prints each int as unpadded two's-complement hex, so the parts run together at
            // varying widths: hash 0x1f with params 0x303081 gives "1f303081".
            return String.format("%x%x", instance.first, instance.second);
        }
        return null;
    }

    /**
     * Puts String.hashCode before the two unique values; null or empty text gives null.
     */
    public static String uniqueHashString(String text) {
        if (!TextUtils.isEmpty(text)) {
            final Pair<Integer, Integer> instance = CipherUtils.unique(text.getBytes());
            if (instance != null) {
                return String.format("%x%x%x", text.hashCode(), instance.first, instance.second);
            }
        }

        return null;
    }

    /**
     * One cipher direction per instance: the Cipher is set up once in the constructor and reused
     * by every cipher call.
     */
    public static class CipherItem {

        /**
         * XOR mask for tail bytes that do not fill an AES block, taken from the raw password
         * rather than the formatted key.
         */
        private final int mKeyHash;
        /**
         * Null when the password is empty or setup failed; a later doFinal then throws inside
         * cipher, which logs it and returns false.
         */
        private final Cipher mCipher;

        /**
         * @param pwd          repeated or truncated to a 32-byte AES key
         * @param isEncryption true to encrypt, false to decrypt
         */
        public CipherItem(byte[] pwd, boolean isEncryption) {
            mKeyHash = hashForC(pwd, 0);
            mCipher = createCipher(isEncryption, pwd);
        }

        /**
         * Builds the AES key from formatKeys and uses the first 16 bytes of that same key as the
         * CBC IV; any exception is logged and gives null.
         */
        private Cipher createCipher(boolean isEncryption, byte[] pwd) {
            try {
                final byte[] formatKey = formatKeys(pwd);
                if (formatKey == null) {
                    return null;
                }
                final Key key = new SecretKeySpec(formatKey, "AES");
                // With NoPadding, doFinal accepts only multiples of 16 bytes, which is why cipher
                // splits off the tail first.
                final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

                AlgorithmParameterSpec aps = new IvParameterSpec(formatKey, 0, KEY_BLOCK_SIZE);
                cipher.init(isEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, aps);

                return cipher;
            } catch (Throwable e) {
                Logger.e(e);
            }
            return null;
        }

        public boolean cipher(byte[] data) {
            return cipher(data, 0, data, 0, data.length);
        }

        /**
         * Writes into a new array of dataLen bytes and returns null when ciphering fails.
         */
        public byte[] cipherBytes(byte[] dataIn, int dataInOffset, int dataLen) {
            final byte[] dataOut = new byte[dataLen];
            if (cipher(dataIn, dataInOffset, dataOut, 0, dataLen)) {
                return dataOut;
            }

            return null;
        }

        /**
         * Whole-file variant: files that are empty or larger than 8192 bytes give null, as does a
         * single read that returns fewer bytes than the file size. The buffer is ciphered in place
         * and returned.
         */
        public byte[] cipher(File inFile) {
            InputStream is = null;

            try {
                final int fileSize = (int) inFile.length();
                if (fileSize <= 0 || CIPHER_CHUNK_SIZE < fileSize) {
                    return null;
                }
                final byte[] buffer = new byte[fileSize];
                is = new FileInputStream(inFile);
                if (fileSize != is.read(buffer, 0, buffer.length)) {
                    return null;
                }
                // Closed as soon as reading ends; nulling it makes the finally block skip it.
                is.close();
                is = null;

                if (!cipher(buffer, 0, buffer, 0, buffer.length)) {
                    return null;
                }

                return buffer;
            } catch (Throwable e) {
                Logger.e(e);
            } finally {
                FileUtils.closeQuietly(is);
            }

            return null;
        }

        /**
         * Streams the file in reads of up to 8192 bytes, ciphering each read in place as its own
         * unit and writing it out. A failed cipher or I/O error gives false, with earlier chunks
         * already written.
         */
        public boolean cipher(File inFile, File outFile) {
            InputStream is = null;
            OutputStream os = null;

            try {
                is = new FileInputStream(inFile);
                os = new FileOutputStream(outFile);

                final byte[] buffer = new byte[CIPHER_CHUNK_SIZE];
                int len;
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    // A zero-length read carries no data, so it is skipped rather than ciphered.
                    if (len <= 0) {
                        continue;
                    }
                    if (!cipher(buffer, 0, buffer, 0, len)) {
                        return false;
                    }
                    os.write(buffer, 0, len);
                }
                os.flush();
            } catch (Throwable e) {
                Logger.e(e);
                return false;
            } finally {
                FileUtils.closeQuietly(is);
                FileUtils.closeQuietly(os);
            }

            return true;
        }

        /**
         * Core routine; dataIn and dataOut may be the same array. Full 8192-byte chunks go to AES
         * whole. In the remainder, the last length%16 bytes are copied and XOR-masked with
         * mKeyHash, and the leading multiple of 16 goes to AES. For 8220 bytes: 0-8191 AES,
         * 8192-8207 AES, 8208-8219 XOR. Input under 16 bytes never reaches AES. A length of 0 or
         * less returns true untouched.
         */
        public boolean cipher(byte[] dataIn, int dataInOffset, byte[] dataOut, int dataOutOffset, int dataLen) {
            try {
                int finalLen = dataLen;
                if (finalLen <= 0) {
                    return true;
                }
                while (finalLen > 0) {
                    if (CIPHER_CHUNK_SIZE <= finalLen) {
                        final byte[] temp = mCipher.doFinal(dataIn, dataInOffset, CIPHER_CHUNK_SIZE);
                        // doFinal returns a fresh array, so copying it out lets the input and
                        // output regions overlap.
                        System.arraycopy(temp, 0, dataOut, dataOutOffset, CIPHER_CHUNK_SIZE);
                        finalLen -= CIPHER_CHUNK_SIZE;
                        dataInOffset += CIPHER_CHUNK_SIZE;
                        dataOutOffset += CIPHER_CHUNK_SIZE;
                    } else {
                        // the tail that does not fill an AES block is only xor-ed with the key hash
                        int diff = finalLen % KEY_BLOCK_SIZE;
                        if (diff > 0) {
                            finalLen -= diff;
                            System.arraycopy(dataIn, dataInOffset + finalLen, dataOut, dataOutOffset + finalLen, diff);
                            utils_byte4_xor(dataOut, dataOutOffset + finalLen, diff, mKeyHash);
                        }

                        // Skipped when the remainder held only tail bytes, since doFinal must not
                        // get a partial block here.
                        if (KEY_BLOCK_SIZE <= finalLen) {
                            final byte[] temp = mCipher.doFinal(dataIn, dataInOffset, finalLen);
                            System.arraycopy(temp, 0, dataOut, dataOutOffset, finalLen);
                        }
                        finalLen = 0;
                    }

                }
                return true;
            } catch (Throwable e) {
                Logger.e(e);
            }

            return false;
        }

    }

}
