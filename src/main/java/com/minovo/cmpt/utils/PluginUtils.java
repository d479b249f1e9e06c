/*
 * Loads dex files and native libraries into a class loader through CmnInitor, and obtains
 * PackageInfo for an APK path or an installed package through an on-disk cache. The cache holds
 * the marshalled Parcel bytes of a PackageInfo and is used only while it is newer than the APK or
 * a given timestamp file. Otherwise doGetPackageInfo queries PackageManager, may overlay signing
 * data from a separately saved SigningInfo file, and rewrites the cache. saveSigningInfo clears
 * public keys before writing and loadSigningInfo recomputes them after reading. parseApkSignature
 * builds a SigningInfo from an APK's certificates via hidden ApkSignatureVerifier methods.
 */
package com.minovo.cmpt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Parcel;

import java.io.File;
import java.lang.reflect.Method;

public final class PluginUtils {

    /**
     * Uses the parent of the files directory, the app's data directory, as the optimized-dex
     * directory, with type 1.
     */
    public static boolean loadDex(Context ctx, String dexFile) { return loadDex(ctx.getClassLoader(), dexFile, ctx.getFilesDir().getParent(), 1); }
    public static boolean loadDex(ClassLoader cl, String dexFile, String dexOptDir, int dexType) {
        try {
            // The output directory is created first so the loader has somewhere to write; a throw
            // from either step gives false.
            FileUtils.mkDirs(dexOptDir);
            return CmnInitor.loadDex(cl, dexFile, dexOptDir, dexType);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean addLib(Context ctx, String libName, int libType) { return addLib(ctx.getClassLoader(), libName, libType); }
    /**
     * Delegates to CmnInitor and turns any throw into false after printing it.
     */
    public static boolean addLib(ClassLoader loader, String libName, int libType) {
        try {
            return CmnInitor.loadLib(loader, libName, libType);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static PackageInfo getPackageInfoByFile(Context ctx, String pkgFile, int flags, String piCacheFile, String siCacheFile) {
        PackageInfo pi = null;
        try {
            // A null piCacheFile makes new File throw, which is logged and gives null.
            File cFile = new File(piCacheFile);
            File pFile = new File(pkgFile);
            // The cache is used only if it is strictly newer than the APK: with the APK modified
            // at 100 and the cache at 200 the cache is read, but once the APK is rewritten at 300
            // the cache is rebuilt.
            if (cFile.exists() && pFile.lastModified() < cFile.lastModified()) {
                pi = loadPackageInfo(cFile);
            }
            if (null == pi) {
                // Removes a stale or unreadable cache before rebuilding; a null siCacheFile just
                // skips the signing overlay.
                cFile.delete();
                File sFile = (null != siCacheFile) ? new File(siCacheFile) : null;
                pi = doGetPackageInfo(ctx, pkgFile, cFile, sFile, flags);
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return pi;
    }

    public static PackageInfo getPackageInfoByName(Context ctx, String pkgName, int flags, String _tsFile, String piCacheFile, String siCacheFile) {
        PackageInfo pi = null;
        try {
            File cFile = new File(piCacheFile);
            File tsFile = new File(_tsFile);
            // Freshness is judged against the timestamp file, not the package. If that file is
            // missing its lastModified is 0, so any existing cache is read.
            if (cFile.exists() && tsFile.lastModified() < cFile.lastModified()) {
                pi = loadPackageInfo(cFile);
            }
            if (null == pi) {
                cFile.delete();
                File sFile = (null != siCacheFile) ? new File(siCacheFile) : null;
                pi = doGetPackageInfo(ctx, pkgName, cFile, sFile, flags);
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return pi;
    }

    private static PackageInfo doGetPackageInfo(Context ctx, String pkgString, File piCacheFile, File siCacheFile, int flags) {
        try {
            PackageInfo pi;
            // A leading slash marks an archive path to parse; anything else is looked up as an
            // installed package name.
            if (pkgString.startsWith("/")) {
                pi = ctx.getPackageManager().getPackageArchiveInfo(pkgString, flags);
            } else {
                pi = ctx.getPackageManager().getPackageInfo(pkgString, flags);
            }
            // Cached signing data, when present, replaces both signingInfo and the signatures
            // array of the fresh result.
            if (null != siCacheFile && siCacheFile.exists()) {
                SigningInfo si = loadSigningInfo(siCacheFile);
                if (null != si) {
                    pi.signingInfo = si;
                    pi.signatures = si.getApkContentsSigners();
                }
            }
            // The cache is saved where it can be; the package info is returned either way.
            savePackageInfo(pi, piCacheFile);
            return pi;
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Writes the marshalled Parcel bytes of pi to cacheFile. Returns true only when no exception
     * occurred, and the parcel is recycled in every case.
     */
    public static boolean savePackageInfo(PackageInfo pi, File cacheFile) {
        if (null != pi && null != cacheFile) {
            Parcel p = null;
            try {
                p = Parcel.obtain();
                pi.writeToParcel(p, 1);
                byte[] bytes = p.marshall();
                FileUtils.writeBytes(cacheFile, bytes, 0, bytes.length);
                return true;
            } catch (Throwable e) {
                Logger.e(e);
            } finally {
                if (null != p) {
                    p.recycle();
                }
            }
        }
        return false;
    }
    /**
     * Rebuilds a SigningInfo written by saveSigningInfo; gives null when the file can't be read or
     * parsing throws.
     */
    public static SigningInfo loadSigningInfo(File sFile) {
        Parcel p = null;
        SigningInfo si = null;
        try {
            byte[] bytes = FileUtils.readBytes(sFile);
            if (null != bytes) {
                p = Parcel.obtain();
                p.unmarshall(bytes, 0, bytes.length);
                // Unmarshalling leaves the position at the end, so it is rewound before the
                // creator reads.
                p.setDataPosition(0);
                si = SigningInfo.CREATOR.createFromParcel(p);
                if (null != si) {
                    Object pks = null;
                    // saveSigningInfo cleared publicKeys before writing, so they are recomputed
                    // from the content signers with the hidden PackageParser.toSigningKeys. If
                    // that method is absent, the details keep whatever came from the parcel.
                    Class cls = ReflectUtils.findClass("android.content.pm.PackageParser");
                    Method m = ReflectUtils.getDeclaredMethod(cls, "toSigningKeys", Signature[].class);
                    if (null != m) {
                        Signature[] ss = si.getApkContentsSigners();
                        pks = m.invoke(cls, (Object) ss);
                    }
                    Object obj = ReflectUtils.getFieldValue(si, "mSigningDetails"); /* PackageParser.SigningDetails */
                    if (null != pks && null != obj) {
                        ReflectUtils.setFieldValue(obj, "publicKeys", pks);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            if (null != p) {
                p.recycle();
            }
        }
        return si;
    }
    public static boolean saveSigningInfo(File sFile, SigningInfo info) {
        Parcel p = null;
        try {
            // Clears publicKeys on the passed-in object itself before parcelling, so the caller's
            // SigningInfo loses them too; loadSigningInfo restores them from the signers.
            Object obj = ReflectUtils.getFieldValue(info, "mSigningDetails"); /* PackageParser.SigningDetails */
            if (null != obj) {
                ReflectUtils.setFieldValue(obj, "publicKeys", null);
            }
            p = Parcel.obtain();
            info.writeToParcel(p, 1);
            byte[] bytes = p.marshall();
            return FileUtils.writeBytes(sFile, bytes, 0, bytes.length);
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            if (null != p) {
                p.recycle();
            }
        }
        return false;
    }

    /**
     * Reads bytes written by savePackageInfo back into a PackageInfo. Any failure gives null,
     * which makes the getPackageInfo methods rebuild the cache.
     */
    public static PackageInfo loadPackageInfo(File cacheFile) {
        Parcel p = null;
        try {
            byte[] bytes = FileUtils.readBytes(cacheFile);
            if (null != bytes) {
                p = Parcel.obtain();
                p.unmarshall(bytes, 0, bytes.length);
                p.setDataPosition(0);
                return PackageInfo.CREATOR.createFromParcel(p);
            }
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            if (null != p) {
                p.recycle();
            }
        }
        return null;
    }
    public static SigningInfo parseApkSignature(String apkSource, int targetSdkVersion) {
        try {
            Class<?> ApkSignatureVerifier = ReflectUtils.findClass("android.util.apk.ApkSignatureVerifier");
            // Stays at 1 below Android R; from R on, the platform is asked for the minimum scheme
            // for the given targetSdkVersion.
            int minSignatureScheme = 1 /* ApkSignatureVerifier.SIGNATURE_SCHEME_V1 */;
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                Method methodGetMinimumSignatureSchemeVersionForTargetSdkVersion = ReflectUtils.getDeclaredMethod(ApkSignatureVerifier, "getMinimumSignatureSchemeVersionForTargetSdk",
                        int.class);
                Object retObj = methodGetMinimumSignatureSchemeVersionForTargetSdkVersion.invoke(null, targetSdkVersion);
                if (null != retObj) {
                    minSignatureScheme = ((Integer) retObj);
                }
            }
            // The method name depends on the SDK, with Q and later using one name and earlier
            // releases the other; both take the APK path and the minimum scheme.
            String methodName = (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) ?
                    "unsafeGetCertsWithoutVerification" : "plsCertsNoVerifyOnlyCerts";
            Method methodUnsafeGetCerts = ReflectUtils.getDeclaredMethod(ApkSignatureVerifier, methodName, String.class, int.class);
            Object signDetails = methodUnsafeGetCerts.invoke(null, apkSource, minSignatureScheme);
            if (null == signDetails) {
                return null;
            }
            // The returned signing details go straight into the mSigningDetails field of a new
            // SigningInfo; a null result or any throw gives null.
            SigningInfo info = new SigningInfo();
            ReflectUtils.setFieldValue(info, "mSigningDetails", signDetails);
            return info;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
