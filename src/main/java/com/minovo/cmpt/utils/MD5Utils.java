/*
 * Computes MD5 and SHA-1 digests of byte arrays, strings and files, returning them as hex strings
 * via CipherUtils. Any failure is logged through Logger.e and reported as null. The file variants
 * read in 8 KB chunks and always close the stream.
 */
package com.minovo.cmpt.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Utils {

	public static byte[] md5(final byte[] byts) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			if (messageDigest != null) {
				messageDigest.update(byts);
				return messageDigest.digest();
			}
		} catch (Throwable e) {
			Logger.e(e);
		}
		return null;
	}

	/**
	 * Uses the platform default charset, so the same text can hash differently under another
	 * default.
	 */
	public static String md5WithString(final String str) {
		return md5WithByte(str.getBytes());
	}

	public static String md5WithByte(final byte[] byts) {
		byte[] btmd5 = md5(byts);
		if (btmd5 != null) {
			return CipherUtils.bytesToHexString(btmd5);
		}
		return null;
	}

	public static String md5WithFile(final File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int numOfBytesRead;
			// Stops when read returns 0 or -1.
			while ((numOfBytesRead = fis.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, numOfBytesRead);
			}
			return CipherUtils.bytesToHexString(messageDigest.digest());
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		} finally {
			FileUtils.closeQuietly(fis);
		}
	}

	/**
	 * Hashes only the first maxReadBytes bytes. For example, 20000 reads 8192, 8192, then 3616. A
	 * limit of zero or less hashes empty input, and a shorter file stops at end of file.
	 */
	public static String md5WithFile(final File file, int maxReadBytes) {
		FileInputStream fis = null;
		final int MaxBuffer = 8192;
		try {
			fis = new FileInputStream(file);
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[MaxBuffer];
			int numOfBytesRead, readBytes;
			loop: while (maxReadBytes > 0) {
				readBytes = maxReadBytes < MaxBuffer ? maxReadBytes : MaxBuffer;
				numOfBytesRead = fis.read(buffer, 0, readBytes);
				switch (numOfBytesRead) {
				case -1:
					break loop;
				// A zero-byte read loops again without reducing the remaining count.
				case 0:
					break;
				default:
					messageDigest.update(buffer, 0, numOfBytesRead);
					maxReadBytes -= numOfBytesRead;
					break;
				}
			}
			return CipherUtils.bytesToHexString(messageDigest.digest());
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		} finally {
			FileUtils.closeQuietly(fis);
		}
	}
	
	public static String sha1(final byte[] data, boolean toLowerCase) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			messageDigest.update(data);
			return CipherUtils.bytesToHexString(messageDigest.digest(), toLowerCase);
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}	
}
