/*
 * Static helpers for local file work on Android: creating, copying, deleting and timestamping
 * files and directory trees, reading and writing whole files, byte ranges, lines and JSON, and
 * searching files for byte patterns. Path-string overloads turn the string into a File and
 * delegate to the File overload, which does the work; most of them first reject null or empty
 * input. Most methods catch every Throwable, log it and report failure as false, null or a
 * negative number. A few low-level helpers, such as copyPart, lockFile and the Reader and
 * OutputStream line helpers, throw to the caller instead. Streams are closed through closeQuietly,
 * and a static counter shared by all threads feeds the generated temp names.
 */
package com.minovo.cmpt.utils;

import android.database.Cursor;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class FileUtils {
	public static String TAG = "FileUtils";
	/**
	 * Chunk size for the buffered copy and read loops; copyPart also sizes its full chunks by it.
	 */
	private final static int BUF_SIZE = 4096;

	/**
	 * Closes c if it is non-null. Any Throwable from close is logged and swallowed, so the call
	 * can sit in finally blocks without replacing the method's own result.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				Logger.e(e);
			}
		}
	}
	
	/**
	 * Same null-tolerant, logging close as the Closeable overload, kept as a separate overload for
	 * this type.
	 */
	public static void closeQuietly(ZipFile c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				Logger.e(e);
			}
		}
	}
	
	public static void closeQuietly(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				Logger.e(e);
			}
		}
	}

	public static void closeQuietly(ParcelFileDescriptor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				Logger.e(e);
			}
		}
	}
	
	/**
	 * Inserts a temp name before the extension of the last path element to build a sibling path
	 * that is unlikely to clash. dir/a.txt becomes dir/a_<temp>.txt. A dot at index 0, as in
	 * dir/.cfg, gets the temp name prefixed with no underscore: dir/<temp>.cfg. With no dot,
	 * dir/readme becomes dir/readme_<temp>.
	 */
	public static String uniqueFileName(String fileName) {
		File f = new File(fileName);
		String fname = f.getName();		
		int pos = fname.lastIndexOf('.');				
		if (pos < 0) {
			return fileName + "_" + getTempName();
		} else {
			// getParent is null for a bare name, so the result then stays relative and has no
			// separator.
			String pf = f.getParent();					
			if (pos == 0) {
				return pf == null ? getTempName() + fname : pf + File.separator + getTempName() + fname;
			} else {
				return pf == null ? (fname.substring(0, pos) + "_" + getTempName() + fname.substring(pos)) : pf + File.separator + fname.substring(0, pos) + "_" + getTempName() + fname.substring(pos);
			}
		}		
	}

	/**
	 * Rolling counter shared by every getTempName call; it separates names produced in the same
	 * millisecond by the same thread.
	 */
	private static int sTempIndex = 0;

	public static String getTempName() {
		return getTempName("", "", "");
	}

	public static String getTempName(String pre, String ext) {
		return getTempName(pre, "", ext);
	}

	/**
	 * Builds pre + current millis + sep + thread id + sep + counter + ext, with null parts treated
	 * as empty. With pre "log", sep "_" and ext ".txt" on thread 12, the result looks like
	 * log<millis>_12_7.txt.
	 */
	public static String getTempName(String pre, String sep, String ext) {
		if (pre == null) {
			pre = "";
		}
		if (sep == null) {
			sep = "";
		}
		String suffix = ext == null ? "" : ext;
		// The counter runs 1, 2, ... 10000 and then wraps to 0, so it never grows past five
		// digits.
		sTempIndex = sTempIndex < 10000 ? sTempIndex + 1 : 0;
		return String.format("%s%d%s%d%s%d%s", pre, System.currentTimeMillis(), sep, Thread.currentThread().getId(), sep, sTempIndex, suffix);
	}

	/**
	 * Copies until read returns a count below 1, then flushes. Neither stream is closed, so the
	 * caller keeps ownership of both. The caller supplies the buffer, so repeated copies can reuse
	 * it.
	 */
	public static void writeStream(OutputStream out, InputStream is, byte[] buffer) throws IOException {
		int length;
		while ((length = is.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		out.flush();
	}

	public static boolean mkParentDirs(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		} else {
			return mkParentDirs(new File(path));
		}
	}

	/**
	 * Ensures the parent directory exists. Returns false for a file with no parent component, such
	 * as new File("a.txt"), so copyFile and writeToFile(File, String, boolean) refuse bare
	 * relative names.
	 */
	public static boolean mkParentDirs(File file) {
		if (file == null) {
			return false;
		} else {
			File parentFile = file.getParentFile();
			if (parentFile == null) {
				return false;
			} else {
				if (parentFile.exists()) {
					return true;
				} else {
					// mkdirs creates every missing ancestor and returns false if any level cannot
					// be created.
					return parentFile.mkdirs();
				}
			}
		}
	}
	
	public static boolean mkDirs(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		} else {
			return mkDirs(new File(path));
		}
	}
	
	/**
	 * Returns true if the path already exists; otherwise returns the result of creating it
	 * together with every missing ancestor.
	 */
	public static boolean mkDirs(File file) {
		if (file == null) {
			return false;
		} else {
			if (file.exists()) {
				return true;
			} else {
				return file.mkdirs();
			}
		}
	}

	public static boolean copyDirectory(String src, String des) {
		return copyDirectory(src, des, false);
	}
	
	public static boolean copyDirectory(String src, String des, boolean ignoreFail) {
		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(des)) {
			return false;
		} else {
			return copyDirectory(new File(src), new File(des), ignoreFail);
		}
	}
	
	public static boolean copyDirectory(File src, File dest) {
		return copyDirectory(src, dest, false);
	}

	/**
	 * Recursively copies the children of src into dest, creating dest if needed. Without
	 * ignoreFail, the first failed file or subdirectory stops the copy and returns false, and
	 * whatever was copied so far stays in place. With ignoreFail, failures are skipped and the
	 * result is true once the listing succeeds.
	 */
	public static boolean copyDirectory(File src, File dest, boolean ignoreFail) {
		if (src == null || dest == null) {
			return false;
		} else if (!src.exists() || !src.isDirectory()) {
			return false;
		} else if (dest.exists() && !dest.isDirectory() || !dest.exists() && !dest.mkdirs()) {
			return false;
		} else {
			final File[] files = src.listFiles();
			// listFiles returns null on an I/O error or missing permission, which is reported as
			// failure.
			if (files == null) {
				return false;
			} else {
				for (File file : files) {
					final File destFile = new File(dest, file.getName());
					// Entries that are neither regular files nor directories are passed over.
					if (file.isFile()) {
						if (!copyFile(file, destFile)) {
							if (!ignoreFail) {
								return false;
							}
						}						
					} else if (file.isDirectory()) {
						if (!copyDirectory(file, destFile, ignoreFail)) {
							if (!ignoreFail) {
								return false;
							}
						}
					}
				}
				return true;
			}
		}
	}

	/**
	 * Hook that copyFile calls with each chunk before writing it.
	 */
	public interface IFileCopyCallback {
		boolean beforeWrite(byte[] data);
	}
	
	public static boolean copyFile(String src, String des, IFileCopyCallback callback) {
		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(des)) {
			return false;
		} else {
			return copyFile(new File(src), new File(des), callback);
		}
	}

	public static boolean copyFile(String src, String des) {
		if (TextUtils.isEmpty(src) || TextUtils.isEmpty(des)) {
			return false;
		} else {
			return copyFile(new File(src), new File(des), null);
		}
	}

	public static boolean copyFile(File src, File des) {
		return copyFile(src, des, null);
	}
	
	/**
	 * Streams src into des in BUF_SIZE chunks, overwriting des, after making sure des has an
	 * existing parent. The callback receives the whole shared buffer, of which only the first
	 * count bytes are new, and it may change them in place before they are written. Its boolean
	 * result does not affect the copy. Errors are logged and give false, and both streams are
	 * closed in every case.
	 */
	public static boolean copyFile(File src, File des, IFileCopyCallback callback) {
		if (src == null || !src.exists()) {
			return false;
		} else if (des == null || !mkParentDirs(des)) {
			return false;
		} else {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(src));
				bos = new BufferedOutputStream(new FileOutputStream(des));
				int count;
				byte[] buffer = new byte[BUF_SIZE];
				while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
					if (count > 0) {
						if (callback != null) {
							callback.beforeWrite(buffer);
						}
						bos.write(buffer, 0, count);
					}
				}
				bos.flush();
				return true;
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			} finally {
				closeQuietly(bis);
				closeQuietly(bos);
			}
		}
	}
	
	public interface IScanDirCallback {
		public void onScanFile(String absolutePath, boolean isDirectory);
	}
	
	/**
	 * Depth-first walk: each directory is reported, with true, before its own contents, and each
	 * file is reported with false. Missing or unlistable directories are skipped without any
	 * report.
	 */
	public static void scanDir(File dir, IScanDirCallback callback) {
		if (dir == null || callback == null) {
			return;
		} else {
			if (dir.exists() && dir.isDirectory()) {
				final File[] fl = dir.listFiles();
				if (fl == null) {
					return;
				} else {
					for (File file : fl) {
						if (file.isFile()) {
							callback.onScanFile(file.getAbsolutePath(), false);
						} else if (file.isDirectory()) {
							callback.onScanFile(file.getAbsolutePath(), true);
							scanDir(file, callback);
						}
					}
				}
			} else {
				return;
			}
		}
	}
	
	public static boolean delFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		} else {
			return delFile(new File(filePath));
		}
	}
	
	/**
	 * A missing file counts as deleted, so repeated calls return true. File.delete cannot remove a
	 * non-empty directory; delete(File) handles those.
	 */
	public static boolean delFile(File file) {
		if (file == null) {
			return false;
		} else if (!file.exists()) {
			return true;
		} else {
			return file.delete();
		}
	}
	
	public static boolean delete(String f) {
		if (f == null) {
			return false;
		} else {
			return delete(new File(f));
		}
	}
	
	/**
	 * Dispatches on type: a directory is removed recursively, including itself, and anything else
	 * goes through delFile.
	 */
	public static boolean delete(File f) {
		if (f == null) {
			return false;
		} else if (f.isDirectory()) {
			return delDir(f, true);
		} else {
			return delFile(f);
		}
	}
	
	public static boolean delDir(String dir, boolean selfDelete) {
		return delDir(dir, selfDelete, null);
	}
	public static boolean delDir(String dir, boolean selfDelete, IDelDirCallback callback) {
		if (TextUtils.isEmpty(dir)) {
			return false;
		} else {
			return delDir(new File(dir), selfDelete, callback);			
		}
	}
	
	public static boolean delDir(File dir, boolean selfDelete) {
		return delDir(dir, selfDelete, null);
	}
	
	public interface IDelDirCallback {
		/* return true for delete */
		boolean onBeforeDel(File f);
	}
	
	/**
	 * Removes the contents of dir depth-first and, when selfDelete is set, dir itself. The
	 * callback is asked about every entry, including entries inside subdirectories; returning
	 * false keeps that entry, and for a directory keeps its whole subtree. Per-entry results are
	 * not collected. The return value is true when selfDelete is false, otherwise dir.delete(),
	 * which fails if anything inside was kept or could not be removed. A missing dir counts as
	 * success.
	 */
	public static boolean delDir(File dir, boolean selfDelete, IDelDirCallback callback) {
		if (dir == null) {
			return false;
		} else if (!dir.exists()) {
			return true;
		} else if (!dir.isDirectory()) {
			return false;
		} else {
			File[] fl = dir.listFiles();
			if (fl == null) {
				return false;
			} else {
				for (File file : fl) {
					if (callback == null || callback.onBeforeDel(file)) {
						if (file.isFile()) {
							file.delete();
						} else if (file.isDirectory()) {
							// Subdirectories are always deleted themselves once emptied, whatever
							// selfDelete says for the top level.
							delDir(file, true, callback);
						}
					}
				}
				if (!selfDelete) {
					return true;
				} else {
					return dir.delete();
				}
			}
		}
	}	
	
	public static long getFileTimestamp(String filePath) {
		if (filePath == null) {
			return 0L;
		} else {
			return getFileTimestamp(new File(filePath));
		}
	}

	public static long getFileTimestamp(File file) {
		if (file == null) {
			return 0L;
		} else {
			// File.lastModified gives 0 for a missing file, so 0 stands for both a missing file
			// and a null argument.
			return file.lastModified();
		}
	}
	
	public static boolean updateTimestamp(String filePath, long time) {
		if (filePath == null) {
			return false;
		} else {
			return updateTimestamp(new File(filePath), time);
		}
	}
	
	/**
	 * Only existing files are touched; time is in milliseconds since the epoch, as
	 * File.setLastModified expects.
	 */
	public static boolean updateTimestamp(File file, long time) {
		if (file == null || !file.exists()) {
			return false;
		} else {
			return file.setLastModified(time);
		}
	}
	
	public static boolean createNewFile(String filePath) {
		if (filePath == null) {
			return false;
		} else {
			return createNewFile(new File(filePath));
		}
	}

	/**
	 * Replaces any existing file with a new empty one. The old file is deleted first because
	 * createNewFile returns false for a path that already exists. If the parent cannot be created,
	 * createNewFile fails, and that shows up as false or as a logged exception.
	 */
	public static boolean createNewFile(File file) {
		if (file == null) {
			return false;
		} else {
			if (file.exists()) {
				file.delete();
			}
			mkParentDirs(file);
			
			try {
				return file.createNewFile();
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			}
		}
	}	
	
	public static boolean renameFile(String src, String des) {
		if (src == null || des == null) {
			return false;
		} else {
			return renameFile(new File(src), new File(des));
		}
	}
	
	public static boolean renameFile(File src, File des) {
		if (src == null || des == null) {
			return false;
		} else {
			return src.renameTo(des);
		}
	}	

	/**
	 * Overwrites rather than appends; the IOException from the three-argument version becomes
	 * false.
	 */
	public static boolean writeToFile(File file, String fileContent) {
		try {
			return writeToFile(file, fileContent, false);
		} catch (IOException e) {
			return false;
		}

	}

	/**
	 * Overwrites file with data, and any error gives false. For a missing file, the parent
	 * directories are created first, because FileOutputStream does not create them.
	 */
	public static boolean writeToFile(File file, byte[] data) {
		OutputStream os = null;
		try {
			if (!file.exists()) {
				mkParentDirs(file);
				file.createNewFile();
			}
			os = new FileOutputStream(file);
			os.write(data);
		} catch (Throwable e) {
			return false;
		} finally {
			closeQuietly(os);
		}
		return true;
	}
	
	/**
	 * Copies the whole stream into file, overwriting it. The input stream is not closed here; the
	 * caller owns it.
	 */
	public static boolean writeToFile(InputStream in, File file) {
		OutputStream os = null;
		try {
			if (!file.exists()) {
				mkParentDirs(file);
				file.createNewFile();
			}
			os = new FileOutputStream(file);
			byte[] buffer = new byte[BUF_SIZE];
			writeStream(os, in, buffer);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(os);
		}
		return true;
	}
	
	/**
	 * Writes text with FileWriter, which encodes with the platform default charset, and appends
	 * when isAppend is set. Returns false without touching the file when the parent directory
	 * cannot be made. Write errors propagate as IOException after the writer is closed.
	 */
	public static boolean writeToFile(File file, String fileContent, boolean isAppend)
			throws IOException {
		FileWriter writer = null;
		try {
			if (!mkParentDirs(file)) {
				return false;
			}
			writer = new FileWriter(file, isAppend);
			writer.write(fileContent);
		} finally {
			closeQuietly(writer);
		}
		return true;
	}

	public static String readFile(String file) {
		return readFile(new File(file));
	}

	/**
	 * Reads the whole file as UTF-8 text; a missing or unreadable file gives null. The stream is
	 * closed here because readStream leaves its input open.
	 */
	public static String readFile(File file) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return readStream(is);
		} catch (Throwable e) {
			return null;			
		} finally {	
			closeQuietly(is);
		}		
	}

	/**
	 * Buffers the entire stream in memory and decodes it as UTF-8 once at the end, so a multi-byte
	 * character split across two reads is not broken. Reads to end of stream but never closes
	 * inputStream. Failures are logged and give null.
	 */
	public static String readStream(InputStream inputStream) {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUF_SIZE];
            int count;
            while ((count = inputStream.read(buffer, 0, BUF_SIZE)) != -1) {
                if (count > 0) {
                    bos.write(buffer, 0, count);
                }
            }
            byte[] data = bos.toByteArray();
            return new String(data, "UTF-8");
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		} finally {	
			closeQuietly(bos);
		}
	}

	public static byte[] readBytes(String name) {
		return readBytes(new File(name));
	}
	
	/**
	 * Reads a whole file with one read call into an array sized from File.length. Returns null
	 * when the file is missing, on error, or when that single read returns fewer bytes than the
	 * length. An empty file gives a zero-length array.
	 */
	public static byte[] readBytes(File f) {
		byte[] data = null;
		InputStream is = null;

		try {
			if (!f.exists()) {
				return null;
			} else {
                int len = (int) f.length();
                if (len == 0) {
                    return new byte[0];
                } else {
                    data = new byte[len];

                    is = new FileInputStream(f);
                    if (len != is.read(data, 0, data.length)) {
                        data = null;
                    }
                    return data;
                }
			}
		} catch (Throwable e) {
			Logger.e(e);
			return null;			
		} finally {	
			closeQuietly(is);
		}		
	}
	
	public static boolean writeBytes(String name, byte[] data, int dataPos, int dataLen) {
		return writeBytes(new File(name), data, dataPos, dataLen);
	}
	
	/**
	 * Writes dataLen bytes of data starting at dataPos, replacing the file's previous content.
	 * Parent directories are created for a new file.
	 */
	public static boolean writeBytes(File f, byte[] data, int dataPos, int dataLen) {
		OutputStream os = null;
		try {
			if (!f.exists()) {
				mkParentDirs(f);
				f.createNewFile();
			}
			os = new FileOutputStream(f);
			os.write(data, dataPos, dataLen);
			os.flush();
			return true;			
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {	
			closeQuietly(os);
		}		
	}
	
	/**
	 * Rebuilds a Parcel from raw marshalled bytes in a scratch Parcel, then appends all of its
	 * data to parcel at parcel's current position. Returns 0 on success and -8 on any error; the
	 * scratch Parcel is recycled either way.
	 */
	public static int writePraclBytes(Parcel parcel, byte[] data) {
		Parcel tmp = null;
		try {			
			tmp = Parcel.obtain();
			tmp.unmarshall(data, 0, data.length);
			tmp.setDataPosition(0);				
			parcel.appendFrom(tmp, 0, tmp.dataSize());
			return 0;
		} catch (Throwable e) {
			Logger.e(e);
			return -8;
		} finally {
			if (tmp != null) {
				tmp.recycle();
			}
		}		
	}

    /**
     * Upper limit, 1 MiB, on the size of files that readFileData loads whole.
     */
    private static final long HEAD_SIZE = 1 * 1024 * 1024L;
	
	/**
	 * Like readBytes, but bounded. A missing file or a short read gives null, while both an empty
	 * file and a file over HEAD_SIZE give a zero-length array.
	 */
	public static byte[] readFileData(File file) {
		FileInputStream reader = null;

		try {
			if (!file.exists())
				return null;
			int len = (int) file.length();
			if (len <= 0 || HEAD_SIZE < len) {
				return new byte[0];
			}
			byte[] data = new byte[len];
			reader = new FileInputStream(file);

			int read = reader.read(data);
			if (len == read) {
				return data;
			} else {
				return null;
			}
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		} finally {
            closeQuietly(reader);
		}
	}
	
	/**
	 * Reads up to data.length bytes at offset with a single read. Returns the count read, which
	 * can be less than data.length; -1 when offset is at or past the end; or -2 on any error.
	 */
	public static int readPartData(File file, long offset, byte[] data) {
		RandomAccessFile reader = null;

		try {
			reader = new RandomAccessFile(file, "r");

			reader.seek(offset);
			return reader.read(data);
		} catch (Throwable e) {
			Logger.e(e);
			return -2;
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Copies length bytes starting at startOff in src to the same offset in des, advancing both
	 * file pointers. Full BUF_SIZE chunks go first, and the remainder gets an exact-size buffer.
	 * For example, length 10000 copies 4096, then 4096, then 1808 bytes. Throws on bad arguments
	 * or on I/O errors.
	 */
	public static void copyPart(RandomAccessFile srcRaFile, RandomAccessFile desRaFile, long startOff, long length) throws Throwable {
		if (srcRaFile == null || desRaFile == null || startOff < 0 || length <= 0) {
			throw new Exception("invalid params");
		}

		if (Logger.D) {
			Logger.e(TAG, "copyPart start: " + startOff + ", " + length);
		}

		srcRaFile.seek(startOff);

		desRaFile.seek(startOff);

		byte[] buf = new byte[BUF_SIZE];
		long leftLength = length;
		while (leftLength > 0) {
			if (leftLength < BUF_SIZE) {
				buf = new byte[(int) leftLength];
				srcRaFile.read(buf);
				desRaFile.write(buf);
				break;
			} else {
				srcRaFile.read(buf);
				desRaFile.write(buf);
			}
			leftLength -= BUF_SIZE;
		}
	}

	/**
	 * Runs copyPart on a new thread and returns at once; errors in the copy are only logged. The
	 * argument checks still run here and throw synchronously. With isClose, both files are closed
	 * after the copy, whether it succeeded or not. Without it the caller still owns them and
	 * should leave their file pointers alone until the copy has finished.
	 */
	public static void copyPartAsync(final RandomAccessFile srcRaFile, final RandomAccessFile desRaFile, final long startOff, final long length, final boolean isClose)
			throws Throwable {
		if (srcRaFile == null || desRaFile == null || startOff < 0 || length <= 0) {
			throw new Exception("invalid params");
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					copyPart(srcRaFile, desRaFile, startOff, length);
				} catch (Throwable e) {
					Logger.e(e);
				} finally {
					if (isClose) {
						closeQuietly(srcRaFile);
						closeQuietly(desRaFile);
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Keeps the notDeleteCnt most recently modified regular files directly inside dirPath and
	 * deletes the rest; subdirectories are left alone. For example, five files with notDeleteCnt 2
	 * lose the three oldest. Individual delete results are not checked, so true means the listing
	 * and sort ran, not that every file was removed.
	 */
	public static boolean deleteFilesByLastModifyTime(String dirPath, final int notDeleteCnt) {
		if (TextUtils.isEmpty(dirPath) || notDeleteCnt < 0) {
			return false;
		} else {
			try {				
				File dir = new File(dirPath);
				if (!dir.exists() || !dir.isDirectory()) {
					return false;
				} else {
					File[] files = dir.listFiles();
					if (files == null) {
						return false;
					} else {
						List<File> fileDelList = new ArrayList<File>();
						for (File f : files) {
							if (f.isFile() && (f.exists())) {
								fileDelList.add(f);
							}
						}
						if (fileDelList.size() <= notDeleteCnt) {
							return true;
						} else {
							// Newest first: a positive difference means o1 is newer, so it sorts
							// before o2. Returning only the sign, instead of casting the long
							// difference to int, keeps large time gaps from overflowing.
							Collections.sort(fileDelList, new Comparator<File>() {
								@Override
								public int compare(File o1, File o2) {
									long diff = o1.lastModified() - o2.lastModified();
									if (diff > 0) {
										return -1;
									} else if (diff < 0) {
										return 1;
									} else {
										return 0;
									}
								}								
							});							
							for (int i = notDeleteCnt; i < fileDelList.size(); i++) {
								fileDelList.get(i).delete();
							}
							return true;
						}
					}
				}
			} catch (Throwable e) {
				Logger.e(e);
				return false;
			}
		}
	}
	
    /**
     * Picks the 1024-based unit from the base-1024 logarithm of size and formats the value with at
     * most one decimal and grouping separators. For 1536 the logarithm is 1.06, so the unit index
     * is 1 and 1536 / 1024 = 1.5 gives "1.5 KB". For 1000 the index is 0, giving "1,000 B" in an
     * English locale. Zero or negative sizes give "0" with no unit.
     */
    public static String convertFileSize(long size) {
    	if (size <= 0) {
    		return "0";
    	} else {
    		final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
    		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
    		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];    		
    	}
    }

    /**
     * Opens lockFile for writing, which truncates it, then blocks until it holds an exclusive lock
     * on the first byte. The returned pair keeps the stream open because closing its channel drops
     * the lock; pass the pair to unlockFile when done.
     */
    public static Pair<FileLock, FileOutputStream> lockFile(File lockFile) throws Throwable {                            
        FileOutputStream fos = new FileOutputStream(lockFile, false);
        try {
            FileLock lc = fos.getChannel().lock(0, 1, false);
            return new Pair<FileLock, FileOutputStream>(lc, fos);
        } catch (Throwable e) {
            // No lock, so no pair for unlockFile: the stream is closed here.
            closeQuietly(fos);
            throw e;
        }
    }
        
    /**
     * Errors from release are swallowed so that the stream is still closed afterwards.
     */
    public static void unlockFile(Pair<FileLock, FileOutputStream> p) {
        if (p == null) {
            return;
        } else {
            if (p.first != null) {
                try {
                    p.first.release();
                } catch (Throwable e) {                    
                }                
            }

            closeQuietly(p.second);
        }
    }
    
    /**
     * mode is a POSIX permission bit set, such as 0644 written as a Java octal literal. Os.chmod
     * throws on failure, which becomes false here.
     */
    public static boolean chmod(String path, int mode) {
    	try  {    		
    		Os.chmod(path, mode);
    		return true;
    	} catch (Throwable e) {
    		Logger.e(e);
    		return false;
    	}
    }

    /**
     * Unlike createNewFile, this keeps an existing file as it is, and creation errors are only
     * logged.
     */
    public static void createFileIfNotExists(File file) {
        if (file != null && !file.exists()) {
            mkParentDirs(file);
            try {
                file.createNewFile();
            } catch (Throwable e) {
                Logger.e(e);
            }
        }
    }

    /*
    * true for equals
    * */
    public static boolean fastCompareApkFile(File sf, File df) {
        // Treats two files as equal when their lengths match and their last 512 bytes are
        // identical; the bytes before that tail are never read. Two empty files count as equal.
        long slen = sf.length();
        long dlen = df.length();

        if (slen != dlen) {
            return false;
        } else if (slen == 0) {
            return true;
        } else {
            byte[] sdata = new byte[512];
            int len = FileUtils.readPartData(sf, slen - sdata.length, sdata);
            if (sdata.length != len) {
                return false;
            } else {
                byte[] ddata = new byte[512];
                len = FileUtils.readPartData(df, dlen - ddata.length, ddata);
                if (ddata.length != len) {
                    return false;
                } else {
                    for (int i = 0; i < sdata.length; i++) {
                        if (sdata[i] != ddata[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Compares searchBytes with src starting at offset; the caller ensures that offset +
     * searchBytes.length stays within src.
     */
    private static boolean doCompareBytesInBuffer(byte[] src, int offset, byte[] searchBytes) {
        for (int i = 0; i < searchBytes.length; i++, offset++) {
            if (src[offset] != searchBytes[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * Left-to-right scan over the first srcLen bytes that returns the first matching index, or -1.
     * With srcLen 10 and a 4-byte key, it tries start indexes 0 to 6. An empty key matches at 0.
     */
    private static int findBytesInBuffer(byte[] src, int srcLen, byte[] searchBytes) {
        if (srcLen < searchBytes.length) {
            return -1;
        }
        int end = srcLen - searchBytes.length;
        for (int i = 0; i <= end; i++) {
            if (doCompareBytesInBuffer(src, i, searchBytes)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the absolute offset of the first match, pos plus the index within the current
     * buffer. Returns -1 when nothing matches or on any error. The last searchBytes.length - 1
     * bytes of a buffer start the next one, so a match that spans two reads is found.
     */
    public static long findBytesInFile(String filePath, byte[] searchBytes) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            // keep is the overlap carried from one read to the next. With a 4-byte key it is 3,
            // enough for a match whose first byte is the last byte of a buffer.
            final int keep = Math.max(searchBytes.length - 1, 0);
            byte[] array = new byte[8192 + keep];
            int len;
            int kept = 0;
            long pos = 0;
            // Each read fills the space after the kept bytes; len is then extended by kept to
            // cover the whole valid window.
            while ((len = fis.read(array, kept, array.length - kept)) != -1) {
                len += kept;
                int idx = findBytesInBuffer(array, len, searchBytes);
                if (idx >= 0) {
                    return idx + pos;
                }
                // Example with a 4-byte key: a first window of 8195 bytes with no match keeps its
                // last 3 bytes, and pos becomes 8192, the file offset of array[0] in the next
                // window.
                kept = Math.min(keep, len);
                System.arraycopy(array, len - kept, array, 0, kept);
                pos += len - kept;
            }
            return -1;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Slots are paired with keys by index. A slot that is still zero or less is searched again in
     * each buffer. Scanning stops once every slot holds a positive offset. Returns null on any
     * error. As above, the longest key's length - 1 bytes of a buffer start the next one.
     */
    public static long[] findBytesInFile(String filePath, byte[][] keys) {
        // Every slot starts at 0, which the loop treats as not found yet.
        long[] rets = new long[keys.length];
        try (FileInputStream fis = new FileInputStream(filePath)) {
            int keep = 0;
            // The overlap is sized for the longest key, so every key can match across a read
            // boundary.
            for (byte[] key : keys) {
                keep = Math.max(keep, key.length - 1);
            }
            byte[] array = new byte[8192 + keep];
            int len;
            int kept = 0;
            long pos = 0;
            while ((len = fis.read(array, kept, array.length - kept)) != -1) {
                len += kept;
                boolean doFind = false;
                for (int k = 0; k < keys.length; k++) {
                    if (rets[k] <= 0) {
                        doFind = true;
                        int idx = findBytesInBuffer(array, len, keys[k]);
                        if (idx >= 0) {
                            rets[k] = idx + pos;
                        }
                    }
                }
                // doFind stays false only when no slot was searched in this window, meaning every
                // key was found in an earlier window, so no more reading is needed.
                if (!doFind) {
                    break;
                }
                kept = Math.min(keep, len);
                System.arraycopy(array, len - kept, array, 0, kept);
                pos += len - kept;
            }
            // A key that was never found returns 0, the same value a match at file offset 0 gives.
            return rets;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
    
	/**
	 * Overwrites data.length bytes at offset and leaves the rest of the file as it is. Mode "rw"
	 * creates a missing file, and an offset past the end extends it.
	 */
	public static boolean writePartData(File file, long offset, byte[] data) {
		RandomAccessFile writer = null;

		try {
			writer = new RandomAccessFile(file, "rw");

			writer.seek(offset);
			writer.write(data);

			return true;
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {
			closeQuietly(writer);
		}
	}

	/**
	 * Applies the writes in order through one open file, pairing offsets[i] with datas[i]. A
	 * failure part-way leaves the earlier writes in place and returns false.
	 */
	public static boolean writePartData(String file, long[] offsets, byte[][] datas) {
		RandomAccessFile writer = null;

		try {
			writer = new RandomAccessFile(file, "rw");

			for (int i = 0; i < offsets.length; i++) {
				writer.seek(offsets[i]);
				writer.write(datas[i]);
			}

			return true;
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {
			closeQuietly(writer);
		}
	}

	/**
	 * Returns null rather than an empty list when the file cannot be read, so callers can tell a
	 * failure from an empty file.
	 */
	public static List<String> readLines(File file) {
		List<String> lines = new ArrayList<>();
		if (readLines(lines, file)) {
			return lines;
		}
		return null;
	}

	/**
	 * Appends to the caller's list, so after a failure the list may already hold some lines.
	 * InputStreamReader decodes with the platform default charset.
	 */
	public static boolean readLines(List<String> lines, File file) {
		InputStream is = null;
		try {
		    is = new FileInputStream(file);
            readLines(lines, new InputStreamReader(is));
        } catch (Throwable e) {
            Logger.e(e);
            return false;
        } finally {
            closeQuietly(is);
        }
        return true;
	}

    /**
     * Reads to end of input and adds each line without its terminator. A BufferedReader argument
     * is used as it is rather than wrapped again. The reader is not closed.
     */
    public static void readLines(List<String> lines, Reader input) throws Throwable {
        BufferedReader reader;
        if (input instanceof BufferedReader) {
            reader = (BufferedReader) input;
        } else {
            reader = new BufferedReader(input);
        }

        String line = reader.readLine();
        while (line != null) {
            lines.add(line);
            line = reader.readLine();
        }
    }

    /**
     * Overwrites file; the stream variant defines the format.
     */
    public static boolean writeLines(Collection<?> lines, File file) {
		OutputStream os = null;

		try {
			os = new FileOutputStream(file);
			writeLines(lines, os);
		} catch (Throwable e) {
			Logger.e(e);
			return false;
		} finally {
			closeQuietly(os);
		}
		return true;
	}

	/**
	 * Writes each element's toString in the default charset followed by '\n'. A null element
	 * therefore yields an empty line, and the output ends with a newline unless lines is empty.
	 * The stream is neither flushed nor closed.
	 */
	public static void writeLines(Collection<?> lines, OutputStream output) throws Throwable {
		for (Object obj : lines) {
			if (obj != null) {
				output.write(obj.toString().getBytes());
			}
			output.write('\n');
		}
	}

    /**
     * Returns null for an empty name, a path that is not a regular file, unreadable content, or
     * text that is not a JSON object. Decoding goes through readStream, so the file is read as
     * UTF-8.
     */
    public static JSONObject loadJsonFromFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        File f = new File(fileName);
        if (!f.isFile()) {
            return null;
        }

        try (FileInputStream fis = new FileInputStream(f)) {
            String content = readStream(fis);
            if (content == null) {
                return null;
            }
            return new JSONObject(content);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overwrites fileName with the object's compact JSON text, encoded in the default charset. The
     * mkParentDirs result is not checked; if the parent cannot be made, opening the stream fails
     * and the method returns false.
     */
    public static boolean saveJsonToFile(String fileName, JSONObject jsonObject) {
        if (TextUtils.isEmpty(fileName) || jsonObject == null) {
            return false;
        }

        mkParentDirs(fileName);

        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            fos.write(jsonObject.toString().getBytes());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

}
