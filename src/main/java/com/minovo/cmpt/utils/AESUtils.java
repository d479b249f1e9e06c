/*
 * Encrypts and decrypts byte arrays, Base64 text and whole files with AES in CBC mode with PKCS5
 * padding, using one fixed 16-byte IV for every call. The public methods only choose a direction
 * and an input shape. All byte work then goes through doCipher and all file work through
 * doCipherFile, and each builds a fresh Cipher per call, so calls share no cipher state. Failures
 * are logged and reported as null or false instead of thrown.
 */
package com.minovo.cmpt.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES utils
 * 
 * AES128/CBC/PKCS5Padding
 */

public class AESUtils {
    /**
     * Both doCipher and doCipherFile use this as the CBC IV; it must stay 16 bytes, the AES block
     * size, and only ciphertext produced with this same IV decrypts correctly here.
     */
    private static final byte[] IV = new byte[]{
            '0', 'a', '1', 'b', '2', 'c', '3', 'd', '4', 'e', '5', 'f', '6', 'g', '7', 'i'
    };

    public static byte[] encrypt(byte[] keys, byte[] data) {
        // data must be non-null, since its length is read here, outside the try block in doCipher.
        return doCipher(keys, data, 0, data.length, true);
    }

    public static byte[] encrypt(byte[] keys, byte[] data, int off, int len) {
        return doCipher(keys, data, off, len, true);
    }

    public static String encryptBase64(byte[] keys, byte[] data) {
        try {
            byte[] encrypted = doCipher(keys, data, 0, data.length, true);
            return Base64Utils.encode(encrypted);
        } catch (Throwable thr) {
            Logger.e(thr);
        }
        return null;
    }

    public static boolean encryptFile(byte[] keys, String inputFile, String outFile) {
        return doCipherFile(keys, new File(inputFile), new File(outFile), true);
    }

    public static boolean encryptFile(byte[] keys, File inputFile, File outFile) {
        return doCipherFile(keys, inputFile, outFile, true);
    }

    private static byte[] doCipher(byte[] keys, byte[] data, int off, int len, boolean isEncrypt) {
        try {
            // The key length selects AES-128, -192 or -256; a key of any other length than 16, 24
            // or 32 bytes makes init throw, which is caught and becomes a null result.
            SecretKeySpec secretKeySpec = new SecretKeySpec(keys, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(IV);
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            // Encrypted output is the input rounded up to the next multiple of 16: 20 bytes give
            // 32, and 16 bytes also give 32 because PKCS5 always adds at least one padding byte;
            // on decryption a wrong key or damaged input can fail the padding check here and yield
            // null.
            return cipher.doFinal(data, off, len);
        } catch (Throwable thr) {
            Logger.e(thr);
        }
        return null;
    }

    public static byte[] decrypt(byte[] keys, byte[] data) {
        return doCipher(keys, data, 0, data.length, false);
    }

    public static byte[] decrypt(byte[] keys, byte[] data, int off, int len) {
        return doCipher(keys, data, off, len, false);
    }

    public static byte[] decryptBase64(byte[] keys, String data) {
        byte[] rawData;
        try {
            rawData = Base64Utils.decode(data);
            // Any failure while decoding the Base64 text or decrypting is logged and gives null.
            return doCipher(keys, rawData, 0, rawData.length, false);
        } catch (Throwable thr) {
            Logger.e(thr);
        }
        return null;
    }

    public static boolean decryptFile(byte[] keys, String inputFile, String outFile) {
        return doCipherFile(keys, new File(inputFile), new File(outFile), false);
    }

    public static boolean decryptFile(byte[] keys, File inputFile, File outFile) {
        return doCipherFile(keys, inputFile, outFile, false);
    }

    private static boolean doCipherFile(byte[] keys, File inputFile, File outFile, boolean isEncrypt) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(keys, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IV);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, ivSpec);
            inputStream = new BufferedInputStream(new FileInputStream(inputFile));
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            byte[] buffer = new byte[4096];
            int length;
            // The file is fed through the cipher 4096 bytes at a time, so it is never held whole
            // in memory; update returns only the complete blocks so far and holds the remainder
            // until doFinal.
            while ((length = inputStream.read(buffer)) != -1) {
                byte[] encryptedBytes = cipher.update(buffer, 0, length);
                outputStream.write(encryptedBytes);
            }
            // doFinal emits the held-back bytes and adds padding when encrypting or strips and
            // checks it when decrypting; a failure here leaves a partly written outFile and the
            // method returns false.
            byte[] encryptedBytes = cipher.doFinal();
            outputStream.write(encryptedBytes);
        } catch (Throwable thr) {
            Logger.e(thr);
            return false;
        } finally {
            // Both streams are closed on success and on failure; the output is a
            // BufferedOutputStream, so its last bytes reach the file only when it is flushed or
            // closed.
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(outputStream);
        }
        return true;
    }

    /**
     * Same result as decryptBase64(byte[], String), with the arguments in the opposite order.
     */
    public static byte[] decryptBase64(String base64Content, byte[] keys) {
        try {
            byte[] encrypted = Base64Utils.decode(base64Content);
            return doCipher(keys, encrypted, 0, encrypted.length, false);
        } catch (Throwable thr) {
            Logger.e(thr);
            return null;
        }
    }
    
    /**
     * Derives a 128-bit AES key from the seed, the first 16 bytes of its SHA-256,
     * so the same seed yields the same key.
     */
    public static byte[] generateKey(byte[] seed) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
        } catch (Throwable e) {
        }
        return null;
    }

    public static boolean generateKeyFile(byte[] seed, String keyPath) {
        byte[] rawKey = generateKey(seed);
        // Writes the 16 raw key bytes to keyPath and returns what FileUtils.writeBytes reports.
        return FileUtils.writeBytes(keyPath, rawKey, 0, rawKey.length);
    }
}
