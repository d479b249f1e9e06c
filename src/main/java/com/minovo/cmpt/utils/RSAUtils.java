/*
 * Generates RSA key pairs, encrypts and decrypts byte ranges and whole files, and signs and
 * verifies data with MD5withRSA. Keys are passed in as encoded bytes (X.509 for public keys,
 * PKCS#8 for private keys), and generateKeyAndFactory rebuilds them on every call. Data longer
 * than one RSA block is cut into blocks no larger than maxBlockSize, each block goes through its
 * own doFinal, and the outputs are concatenated. Failures are logged and reported as null or false
 * instead of being thrown.
 */
package com.minovo.cmpt.utils;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";
    public static final String ENCRYPTION_ALGORITHM = "RSA";

    /**
     * The pair's first element is the private key and its second is the public key. Null is
     * returned on failure, for example for an unsupported keysize.
     */
    public static Pair<Key, Key> createKeys(int keysize) {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
            keyPairGenerator.initialize(keysize);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            return new Pair<Key, Key>(keyPair.getPrivate(), keyPair.getPublic());
        } catch (Throwable e) {
            Logger.e(e);
            return null;
        }
    }

    public static Pair<Key, Key> createKeys() {
        return createKeys(2048);
    }


    public static String getBase64KeyString(Key key) {
        // getEncoded gives X.509 bytes for a public RSA key and PKCS#8 bytes for a private one,
        // which are the forms that the isPublic flag of encrypt and decrypt expects once the
        // string is decoded.
        return Base64Utils.encode(key.getEncoded());
    }


    /**
     * isPublic chooses how keyBytes is parsed. Data encrypted with one key of a pair is decrypted
     * with the other.
     */
    public static byte[] encrypt(byte[] data, byte[] keyBytes, boolean isPublic) {
        return doCipher(data, 0, data.length, keyBytes, isPublic, true);
    }

    public static byte[] encrypt(byte[] data, int dataOffset, int dataLen, byte[] keyBytes, boolean isPublic) {
        return doCipher(data, dataOffset, dataLen, keyBytes, isPublic, true);
    }

    public static boolean encryptFile(String inFile, String outFile, byte[] keyBytes, boolean isPublic) {
        return doCipherFile(new File(inFile), new File(outFile), keyBytes, isPublic, true);
    }

    public static boolean encryptFile(File inFile, File outFile, byte[] keyBytes, boolean isPublic) {
        return doCipherFile(inFile, outFile, keyBytes, isPublic, true);
    }

    public static byte[] decrypt(byte[] data, byte[] keyBytes, boolean isPublic) {
        return doCipher(data, 0, data.length, keyBytes, isPublic, false);
    }

    public static byte[] decrypt(byte[] data, int dataOffset, int dataLen, byte[] keyBytes, boolean isPublic) {
        return doCipher(data, dataOffset, dataLen, keyBytes, isPublic, false);
    }

    public static boolean decryptFile(String inFile, String outFile, byte[] keyBytes, boolean isPublic) {
        return doCipherFile(new File(inFile), new File(outFile), keyBytes, isPublic, false);
    }

    public static boolean decryptFile(File inFile, File outFile, byte[] keyBytes, boolean isPublic) {
        return doCipherFile(inFile, outFile, keyBytes, isPublic, false);
    }


    /**
     * With a 2048-bit key, encryption takes input in 245-byte blocks and each block yields 256
     * bytes, so 500 bytes become 245+245+10 and produce 768 bytes. Decryption consumes 256-byte
     * blocks. A zero length gives an empty array, and any failure gives null.
     */
    private static byte[] doCipher(byte[] data, int offset, int len, byte[] keyBytes, boolean isPublic, boolean isEncrypt) {
        ByteArrayOutputStream bos = null;
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(keyBytes, isPublic);

            if (keyAndFactory == null) {
                throw new Exception("can not find key factory from factory map.");
            }
            // Each doFinal returns the cipher to its initialised state, so every loop pass handles
            // one independent block with the same key.
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM + "/ECB/PKCS1Padding");
            Key key = keyAndFactory.second;

            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);

            int position = 0;
            bos = new ByteArrayOutputStream();
            int maxLen = maxBlockSize(key, isEncrypt);
            while (position < len) {
                int cipherLen = Math.min(maxLen, len - position);
                byte[] enData = cipher.doFinal(data, offset + position, cipherLen);
                bos.write(enData, 0, enData.length);
                position += cipherLen;
            }
            return bos.toByteArray();
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            FileUtils.closeQuietly(bos);
        }
        return null;
    }


    /**
     * Reads up to 20 blocks per read, encrypts or decrypts each full block on its own and then the
     * rest of that read as one shorter block. FileOutputStream replaces any existing des file.
     * Returns true once input is exhausted, or false after logging any error.
     */
    private static boolean doCipherFile(File src, File des, byte[] keyBytes, boolean isPublic, boolean isEncrypt) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(keyBytes, isPublic);
            if (keyAndFactory == null) {
                throw new Exception("can not find key factory from factory map.");
            }
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM + "/ECB/PKCS1Padding");
            Key key = keyAndFactory.second;
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            fis = new FileInputStream(src);
            fos = new FileOutputStream(des);
            int rsaLen = maxBlockSize(key, isEncrypt);
            // For example, a 2048-bit key in encrypt mode gives a 245*20 = 4900-byte buffer.
            int bufferLen = rsaLen * 20;
            byte[] buffer = new byte[bufferLen];
            int left = 0;
            while ((left = fis.read(buffer)) != -1) {
                int pos = 0;
                // Full blocks first, then the remaining tail
                while (rsaLen <= left) {
                    byte[] cipherBytes = cipher.doFinal(buffer, pos, rsaLen);
                    fos.write(cipherBytes);
                    pos += rsaLen;
                    left -= rsaLen;
                }

                if (left > 0) {
                    byte[] cipherBytes = cipher.doFinal(buffer, pos, left);
                    Logger.d("xxx", "len: " + rsaLen + " -> " + cipherBytes.length);
                    fos.write(cipherBytes);
                }
            }

            return true;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            FileUtils.closeQuietly(fis);
            FileUtils.closeQuietly(fos);
        }
        return false;
    }


    /** The block size of the key: its modulus in bytes, less PKCS#1 padding's 11 bytes to encrypt. */
    private static int maxBlockSize(Key key, boolean isEncrypt) {
        // For a 2048-bit modulus, (2048+7)/8 = 256 bytes, leaving 245 for encryption; adding 7
        // rounds up a modulus whose length is not a multiple of 8.
        int size = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        return isEncrypt ? size - 11 : size;
    }


    /**
     * Malformed keyBytes make the KeyFactory throw, so callers reach their catch blocks. Callers
     * use only the key, not the factory.
     */
    private static Pair<KeyFactory, Key> generateKeyAndFactory(byte[] keyBytes, boolean isPublic) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ENCRYPTION_ALGORITHM);
        Key key = null;
        if (isPublic) {
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            key = keyFactory.generatePublic(x509KeySpec);
        } else {
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            key = keyFactory.generatePrivate(pkcs8KeySpec);
        }
        if (key == null) {
            return null;
        }
        return new Pair<KeyFactory, Key>(keyFactory, key);
    }


    /**
     * keyBytes must be a PKCS#8 private key, and any failure, including a parse error, gives null.
     */
    public static byte[] sign(byte[] data, byte[] keyBytes) {
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(keyBytes, false);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign((PrivateKey) keyAndFactory.second);
            signature.update(data);
            return signature.sign();
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }


    /**
     * Returns false both for a signature that does not match and for any error, so callers cannot
     * tell the two apart.
     */
    public static boolean verify(byte[] data, byte[] keyBytes, byte[] sign) {
        try {
            Pair<KeyFactory, Key> keyAndFactory = generateKeyAndFactory(keyBytes, true);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify((PublicKey) keyAndFactory.second);
            signature.update(data);
            return signature.verify(sign);
        } catch (Throwable e) {
            Logger.e(e);
        }
        return false;
    }
}
