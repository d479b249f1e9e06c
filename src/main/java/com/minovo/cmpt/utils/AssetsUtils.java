/*
 * Reads a file from an app's assets through its Context, either as an open stream, copied to a
 * file path, or loaded whole as bytes or a String. Errors are logged and reported as null or
 * false, and the copy and read methods close the streams they open before returning.
 */
package com.minovo.cmpt.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {
	public static InputStream getAssetsIntputSteam(Context c, String name) {
		try {
			// The caller owns the returned stream and must close it; null means the asset could
			// not be opened.
			return c.getAssets().open(name);
		} catch (Throwable thr) {
			Logger.e(thr);
			return null;
		}
	}
	
	public static boolean copyAsset(Context c, String assetName, String outFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            AssetManager am = c.getAssets();
            File f = new File(outFile);
            // Missing parent directories of outFile are created first so the FileOutputStream can
            // open it; an existing file at that path is overwritten.
            FileUtils.mkParentDirs(f);
            in = new BufferedInputStream(am.open(assetName));
            out = new BufferedOutputStream(new FileOutputStream(f));

            byte[] buffer = new byte[1024 * 4];
            FileUtils.writeStream(out, in, buffer);
            return true;
        } catch (Throwable thr) {
            Logger.e(thr);
            return false;
        } finally {
        	CmnUtils.closeQuietly(in);
        	CmnUtils.closeQuietly(out);
        }
    }
	
	public static byte[] readAssets(Context c, String name) {
		InputStream is = null;
		try {
			is = c.getAssets().open(name);
			byte[] ret;
			// available() is taken as the whole asset size and one read must fill the buffer; an
			// empty asset or a short read gives null, not an empty array.
			int length = is.available();
			if (length > 0) {
				ret = new byte[length];
				if (length == is.read(ret)) {
					return ret;
				}
			}
		} catch (Throwable thr) {
			Logger.e(thr);
		} finally {
			CmnUtils.closeQuietly(is);
		}
		return null;
	}
	
	public static String readStringAssets(Context c, String name) {
		InputStream is = null;
		try {
			is = c.getAssets().open(name);
			final int length = is.available();
			if (length > 0) {
				byte[] ret = new byte[length];
				if (length == is.read(ret)) {
					// Decodes the bytes with the platform default charset.
					return new String(ret, 0, length);
				}
			}
		} catch (Throwable thr) {
			Logger.e(thr);
		} finally {
			CmnUtils.closeQuietly(is);
		}
		return null;
	}
}
