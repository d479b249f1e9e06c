/*
 * Extracts zip archives into a folder, pulls out or checks for single entries, packs a file or
 * folder tree into a zip, and counts entries. Extraction streams entries through ZipInputStream
 * and lets an IZipExtracter rename or skip each one and stop the walk; packing recurses through
 * folders with doZip and lets an IUnZipExtracter do the same for each path. The extract methods
 * return 0 on success or a negative code, and failures are caught and logged or printed rather
 * than thrown, except zip's check for empty arguments.
 */
package com.minovo.cmpt.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	//////////////////////////////////////////// unzip ////////////////////////////////////////////
	public interface IZipExtracter {
		void onExtractEnd(String name, File targetFile);
		String onExtractStart(String name);
		boolean isExtractFinished();
		void onError(int errCode, Throwable err);
	}

	public static int extract(String zFile, String tarPath) {
		return extract(zFile, tarPath, null);
	}

	/**
	 * -10 means the archive file could not be opened; otherwise this returns the stream variant's
	 * result.
	 */
	public static int extract(String zFile, String tarPath, IZipExtracter observer) {
		try {
			return extract(new FileInputStream(new File(zFile)), tarPath, observer);
		} catch (Throwable thr) {
			Logger.e(thr);
		}
		return -10;
	}

	/**
	 * Scans entries for an exact name match and returns what FileUtils.writeToFile reports; false
	 * when no entry matches, the archive can't be opened, or writing throws.
	 */
	public static boolean unzipFile(String zf, final String zname, String outFile) {

		File zipFile = new File(zf);
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (TextUtils.equals(zname, entry.getName())) {
					try (InputStream stream = zip.getInputStream(entry)) {
						return FileUtils.writeToFile(stream, new File(outFile));
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}

		return false;
	}

	/**
	 * True only for an exact, case-sensitive match on an entry name; false also when the archive
	 * can't be opened.
	 */
	public static boolean contain(String zf, final String zname) {
		File zipFile = new File(zf);
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (TextUtils.equals(zname, entry.getName())) {
					return true;
				}
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}

		return false;
	}

	/**
	 * Extracts one entry to outFile by placing it in outFile's directory under outFile's name.
	 * False when the archive has no such entry.
	 */
	public static boolean extractFile(String zipFile, final String zname, String outFile) {
		File f = new File(outFile);
		final String fname = f.getName();
		ZipUtils.IZipExtracter observer = new ZipUtils.IZipExtracter() {
			boolean mFinished = false;

			@Override
			public boolean isExtractFinished() {
				return mFinished;
			}

			@Override
			public String onExtractStart(String name) {
				// Renames the wanted entry to outFile's name and marks the walk finished, so
				// extract writes this entry and then stops at the next one; every other entry is
				// skipped.
				if (TextUtils.equals(name, zname)) {
					mFinished = true;
					return fname;
				}
				return null;
			}

			@Override
			public void onExtractEnd(String name, File targetFile) {
			}

			@Override
			public void onError(int errCode, Throwable e) {
			}
		};
		// Success needs both a clean walk and a sighting of the entry; f.getParent() is null for a
		// bare file name, and File(null, name) then resolves against the working directory.
		int ret = extract(zipFile, f.getParent(), observer);
		return (ret == 0 && observer.isExtractFinished());
	}

	/**
	 * Walks entries in stream order and writes each kept file under tarPath, creating parent
	 * folders as needed and overwriting existing files; returns 0, or -11 after reporting any
	 * throw to the observer's onError.
	 */
	public static int extract(InputStream zFileInputStream, String tarPath, IZipExtracter observer) {
		ZipInputStream zi = null;
		FileOutputStream out = null;
		int ret = 0;

		try {
			zi = new ZipInputStream(zFileInputStream);
			byte[] buffer = new byte[8192];
			ZipEntry ze = null;

			while ((ze = zi.getNextEntry()) != null) {
				// Polled before each entry, so the entry that set the flag is still written.
				if (null != observer && observer.isExtractFinished()) {
					break;
				}

				// Folder entries are skipped; folders come into being through mkParentDirs for the
				// files inside them.
				if (ze.isDirectory()) {
					continue;
				}

				String name = ze.getName();
				if (TextUtils.isEmpty(name)) {
					continue;
				}

				if (null != observer) {
					name = observer.onExtractStart(name);

					if (TextUtils.isEmpty(name)) {
						continue;
					}
				}

				// Checked after the observer's renaming, so a name containing a .. segment,
				// whether from the archive or from the observer, is never written.
				if (hasParentSegment(name)) {
					continue;
				}

				File file = new File(tarPath, name);
				FileUtils.mkParentDirs(file);
				out = new FileOutputStream(file, false);
				// The one buffer is reused for every entry.
				FileUtils.writeStream(out, zi, buffer);
				out.close();
				out = null;

				if (null != observer) {
					observer.onExtractEnd(name, file);
				}
			}
		} catch (Throwable thr) {
			ret = -11;
			if (null != observer) {
				observer.onError(ret, thr);
			}
		} finally {
			CmnUtils.closeQuietly(out);
			CmnUtils.closeQuietly(zi);
		}
		return ret;
	}

	/**
	 * Splits on both slash kinds and matches whole segments only: "a/../b" and "a\..\b" are true,
	 * while "..a" and "a..." are false.
	 */
	private static boolean hasParentSegment(String name) {
		for (String seg : name.split("[/\\\\]")) {
			if ("..".equals(seg)) {
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////// zip ////////////////////////////////////////////
	public interface IUnZipExtracter {
		void onExtractEnd(File targetFile, String targetName);
		String onExtractStart(String targetName);
		boolean isExtractFinished();
		void onError(int errCode, Throwable err);
	}

	public static boolean zip(String sourceDir, String zipFile) {
		return zip(sourceDir, zipFile, null);
	}
	
	/**
	 * Empty arguments throw instead of returning false. A folder source is packed by its contents,
	 * so /data/logs/a.txt becomes entry a.txt; a file source becomes one entry named after the
	 * file.
	 */
	public static boolean zip(String sourceDir, String zipFile, IUnZipExtracter callback) {
		if (TextUtils.isEmpty(sourceDir) || TextUtils.isEmpty(zipFile)) {
			throw new RuntimeException("invalid arguments");
		}

		ZipOutputStream zos = null;
		boolean ret = false;

		try {  
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

			// Absolute, so that a bare file name has a parent folder too.
			File file = new File(sourceDir).getAbsoluteFile();
			String basePath = null;  
			if (file.isDirectory()) {  
				basePath = file.getPath();  
			} else {  
                basePath = file.getParent();
			}

            byte[] buf = new byte[4096];
			ret = doZip(file, basePath, zos, buf, callback);
			zos.closeEntry();

		} catch(Throwable thr) {
			Logger.e(thr);
			if (null != callback) {
				callback.onError(-1, thr);
			}
		} finally {
			CmnUtils.closeQuietly(zos);
		}
		return ret;
	}

	/**
	 * Recursion keeps the top-level basePath, so a nested /data/logs/sub/b.txt becomes sub/b.txt;
	 * the +1 drops the separator after the base.
	 */
	private static boolean doZip(File source, String basePath, ZipOutputStream zos, byte[] buf, IUnZipExtracter callback) {
		File[] files;
		if (source.isDirectory()) {
			files = source.listFiles();
		} else {
			files = new File[]{source};
		}
		
		InputStream is = null;
		try {
			for (File file : files) {
				
				// A finish signal breaks only the current folder level, but each enclosing level
				// polls again before its next file, so the whole walk unwinds.
				if (null != callback && callback.isExtractFinished()) {
					break;
				}
				
				String pathName = file.getPath().substring(basePath.length()+1);
				if (null != callback) {
					pathName = callback.onExtractStart(pathName);

					if (TextUtils.isEmpty(pathName)) {
						continue;
					}
				}

				// Skipping a folder drops its whole subtree, but renaming one affects only its own
				// entry, since its children's names come from their real paths.
				if (file.isDirectory()) {
					pathName = pathName + "/";
					zos.putNextEntry(new ZipEntry(pathName));
					// A failure anywhere in a subfolder aborts the whole walk with false.
					if(!doZip(file, basePath, zos, buf, callback)) {
						return false;
					}
				} else {
					is = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					int length = 0;
					zos.putNextEntry(new ZipEntry(pathName));
					while ((length = bis.read(buf)) > 0) {
						zos.write(buf, 0, length);
					}
					
					is.close();
					is = null;

					if (null != callback) {
						callback.onExtractEnd(file, pathName);
					}						
				}
			}
		} catch(Throwable thr) {
			Logger.e(thr);
			if (null != callback) {
				callback.onError(-3, thr);
			}
			return false;
			
		} finally {
			CmnUtils.closeQuietly(is);
		}
		
		return true;
	}

	/**
	 * Counts every entry, folder entries included; a file that can't be opened gives 0.
	 */
	public static int getZipEntryCnt(String filePath) {
		ZipFile f = null;
		int size = 0;
		try {
			f = new ZipFile(filePath);
			final Enumeration<? extends ZipEntry> en = f.entries();
			while (en.hasMoreElements()) {
				en.nextElement();
				size++;
			}
		} catch (Throwable e) {
			Logger.e(e);
		} finally {
			CmnUtils.closeQuietly(f);
		}

		return size;
	}
}
