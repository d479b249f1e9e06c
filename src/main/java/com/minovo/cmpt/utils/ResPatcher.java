/*
 * Redirects an already running app's resources to another apk by reaching through reflection into
 * the platform's ActivityThread, LoadedApk, ResourcesManager, ResourcesImpl and AssetManager
 * internals. create resolves the fields and methods once, and patchApplication swaps the proxy
 * Application for the new one and can point each matching LoadedApk's resource directory at the
 * plugin apk. patchResources or monkeyPatchExistingResources then either loads the apk as
 * ApkAssets into the current AssetManager or builds a new AssetManager and installs it into every
 * live Resources object. The static reference collections and the static theme callback are shared
 * by all instances, and failures in the public patch methods come out as unchecked exceptions.
 */
package com.minovo.cmpt.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"JavaReflectionMemberAccess","unused", "DiscouragedPrivateApi"})
public final class ResPatcher {

    // Live view of the Resources weak references held by ResourcesManager, shared by every
    // instance; init throws if it is still null after lookup, and monkeyPatchExistingResources
    // walks it on its fallback path.
    private static Collection<WeakReference<Resources>>mReferences=null;
    // ResourcesManager's map from resource keys to weak ResourcesImpl references; patchResourceKey
    // rewrites the keys' fields and, when given an AssetManager, the values' assets.
    private static ArrayMap<?,WeakReference<Object>>mResourceImpls=null;
    // Installed at most once per process by setTheme, because setTheme only creates it while it is
    // null; monkeyPatchExistingResources also hands it the ApplicationInfo.
    private static EnvPatcherCallback sCallback = null;

    private Object mAt = null;
    private Class<?> mClsAT=null;
    private Field mFieldAssets =null;
    private Field mFieldResourcesImpl=null;
    private Field mFieldResDir=null;
    private Field mFieldPackages=null;
    private Method mMethodLoadFromPath=null;
    // Loaded by the first successful setApkAssets call and reused by later calls whatever path
    // they pass; reset closes it and clears it so the next call loads again.
    private Object mApkAssets=null;
    // Value of the AssetManager's mObject field, read only after setApkAssets succeeds; stays 0
    // until then.
    private long mAssetPtr=0;

    private ResPatcher(){}

    public static ResPatcher create(Context base) throws Throwable {
        ResPatcher patcher=new ResPatcher();
        patcher.init(base);
        return patcher;
    }

    // Closes the cached ApkAssets through its close method, ignoring any failure, then fetches the
    // ResourcesManager collections again; errors there are printed, not thrown.
    public void reset(){
        if(mApkAssets!=null) {
            try {
                Method m = ReflectUtils.getDeclaredMethod(mApkAssets, "close");
                if (m != null) {
                    m.invoke(mApkAssets);
                }
            }catch (Throwable ignore){}
            mApkAssets=null;
        }
        try {
            initResourceMembers();
        }catch (Throwable ignore){
            ignore.printStackTrace();
        }

    }

    private void init(Context base) throws Throwable {

        // A failed lookup here is swallowed and the field is looked up again from a real Resources
        // instance at the end of init.
        try{mFieldResourcesImpl=ReflectUtils.getDeclaredField(Resources.class,"mResourcesImpl");}catch (Throwable ignore){}

        try {
            mClsAT = Class.forName("android.app.ActivityThread");
            mAt=ActivityThreadUtils.getActivityThread();
        }catch (Throwable e){}

        // These lookups are not guarded, so a failure here makes create throw.
        mFieldResDir =ReflectUtils.getDeclaredField("android.app.LoadedApk","mResDir");
        mFieldPackages=ReflectUtils.getDeclaredField(mClsAT,"mPackages");
        base.getAssets();

        mMethodLoadFromPath=ReflectUtils.getDeclaredMethod("android.content.res.ApkAssets","loadFromPath", new Class[]{String.class});

        initResourceMembers();
        // Neither mActiveResources nor mResourceReferences gave a collection, so no Resources
        // object could be patched later.
        if(mReferences==null){throw new IllegalStateException("resource references is null");}

        Resources resources=base.getResources();
        mFieldAssets =ReflectUtils.getDeclaredField(resources,"mAssets");
        mFieldResourcesImpl=ReflectUtils.getDeclaredField(resources,"mResourcesImpl");
    }


    private void initResourceMembers() throws Throwable{
        // mReferences is the collection held by ResourcesManager, or a values() view of its map,
        // not a copy, so it is only fetched again, never cleared. The same holds for
        // mResourceImpls below.
        Method m=ReflectUtils.getDeclaredMethod("android.app.ResourcesManager","getInstance", new Class[]{});
        Object resourcesManager=m.invoke(null);
        ArrayMap<?, WeakReference<Resources>> activeResources=(ArrayMap<?, WeakReference<Resources>>)ReflectUtils.getFieldValue(resourcesManager,"mActiveResources");
        // The platform keeps either a map of active resources or a list of references; the map is
        // tried first and its values() view is used, otherwise the list.
        if(activeResources!=null){
            mReferences=activeResources.values();
        }else{
            mReferences=(Collection<WeakReference<Resources>>)ReflectUtils.getFieldValue(resourcesManager,"mResourceReferences");
        }
        mResourceImpls=(ArrayMap<?, WeakReference<Object>>)ReflectUtils.getFieldValue(resourcesManager,"mResourceImpls");
    }


    // Drops only the instance reflection handles; the static collections and the installed
    // callback stay, and patch methods that dereference mAt fail afterwards.
    public void destroy(){
        mAt = null;
        mClsAT = null;
        mFieldAssets = null;
        mFieldResourcesImpl=null;
    }

    /**
     * 当系统调用LoadApk.makeApplication创建Application时,有可能这个LoadApk对应的
     * 资源Resource对象已经加载过原来的apkAssets,所以,需要替换为新的Apk路径.
     *
     * @param orgApp 最初的代理Application
     * @param newApp 替换的成新的用户Application
     * @param pluginApk 插件Apk路径
     */
    public void patchApplication(Application orgApp, Application newApp, String pluginApk){
        try {
            // mInitialApplication is replaced only while it is still the original proxy, so an
            // already replaced value is left alone.
            Field fieldAt = ReflectUtils.getDeclaredField(mAt, "mInitialApplication");
            Application initApp = (Application) fieldAt.get(mAt);
            if (newApp != null && initApp == orgApp) {
                fieldAt.set(mAt, newApp);
            }

            if (newApp != null) {
                // Entries are matched by identity, so every slot holding orgApp gets newApp and
                // others are untouched.
                List<Application> apps = (List<Application>) ReflectUtils.getFieldValue(mAt, "mAllApplications");
                for (int i = 0;i < apps.size(); ++i) {
                    if (apps.get(i) == orgApp) {
                        apps.set(i, newApp);
                    }
                }
            }

            Class<?> clsLoadedApk = Class.forName("android.app.LoadedApk");
            Field fieldApp=ReflectUtils.getDeclaredField(clsLoadedApk,"mApplication");
            Field fieldResDir=ReflectUtils.getDeclaredField(clsLoadedApk,"mResDir");
            Field fieldLoadedApk=ReflectUtils.getDeclaredField(Application.class,"mLoadedApk");

            // Both LoadedApk maps of the ActivityThread are walked, each holding weak references
            // that may already be cleared.
            String []ss=new String[]{"mPackages", "mResourcePackages"};
            for(int i=0;i<ss.length;i++){
                final String fieldName=ss[i];
                Object value = ReflectUtils.getFieldValue(mAt,fieldName);
                for (Map.Entry<String,WeakReference<?>> entry : ((Map<String,WeakReference<?>>)value).entrySet()) {
                    Object loadedApk = entry.getValue().get();
                    if (loadedApk == null) {
                        continue;
                    }
                    // With newApp given, only a LoadedApk whose mApplication is orgApp is changed
                    // and the others skip the resDir rewrite; with newApp null, every live
                    // LoadedApk gets pluginApk as its mResDir.
                    if (newApp != null) {
                        if (fieldApp.get(loadedApk) == orgApp) {
                            fieldApp.set(loadedApk, newApp);
                            // The Application's back reference is set only when that field was
                            // found.
                            if (fieldLoadedApk != null) {
                                fieldLoadedApk.set(newApp, loadedApk);
                            }
                        }else{
                            continue;
                        }
                    }
                    if (pluginApk!=null) {
                        fieldResDir.set(loadedApk,pluginApk);
                    }
                }
            }
        }catch (Throwable e){
            // Any reflection failure, including a missing field, is wrapped unchecked.
            throw new IllegalStateException(e);
        }
    }
    /**
     * Points the existing Resources objects and the Context base's Resources
     * at the given apk.
     *
     * @param base the base context whose resources are replaced
     * @param newRes path of the apk providing the resources
     * @param replaceTheme whether to install the theme fixing callback
     */
    public void patchResources(Context base, String newRes, boolean replaceTheme){
        // A null or empty path changes nothing and installs no theme callback.
        if(TextUtils.isEmpty(newRes)) return;
        try {
            //try ApkAssets first, fall back to a new AssetManager
            if(!setApkAssets(base, newRes)) {
                // Fallback when ApkAssets loading fails: a fresh AssetManager that holds only the
                // new apk.
                AssetManager newAM = AssetManager.class.getConstructor().newInstance();
                Method methodAssetPath=ReflectUtils.getDeclaredMethod(AssetManager.class,"addAssetPath", new Class[]{String.class});
                int cookie = (Integer) methodAssetPath.invoke(newAM,newRes);
                // addAssetPath returns a cookie of 0 when the path could not be added.
                if (cookie == 0) {
                    throw new IllegalStateException("Could not create new AssetManager");
                }

                Method mGetInstance=ReflectUtils.getDeclaredMethod("android.app.ResourcesManager","getInstance", new Class[]{});
                // The reference list is read fresh here; if the platform keeps a map instead, this
                // is null and only the LoadedApk and context resources below are replaced.
                Collection<WeakReference<Resources>> references=(Collection<WeakReference<Resources>>)ReflectUtils.getFieldValue(mGetInstance.invoke(null),"mResourceReferences");
                if (references!=null) {
                    for (WeakReference<Resources> wr : references) {
                        Resources tmpRes = wr.get();
                        if (tmpRes!= null) {
                            replaceResources(tmpRes, newAM);
                        }
                    }
                }

                // Order: all tracked Resources first, then each LoadedApk's Resources, then the
                // base context's, so the base context also sees the new assets.
                setResourceToLoadedApk(newAM);
                setResourceToContextImpl(base, newAM);

            }
            // The theme callback is installed on both paths, whether ApkAssets succeeded or not.
            if (replaceTheme) {
                setTheme(base, newRes);
            }
        }catch (Throwable e){
            throw new RuntimeException(e);
        }
    }

    // Sets the new AssetManager on the Resources and on its ResourcesImpl when those fields were
    // found, drains the TypedArray pool, then re-applies the current configuration and metrics so
    // state built from the old assets is refreshed.
    private void replaceResources(Resources resources, AssetManager newAM) throws Exception {
        if (resources == null) {
            return ;
        }
        try {
            if(mFieldAssets!=null) {
                mFieldAssets.set(resources, newAM);
            }
            if(mFieldResourcesImpl!=null) {
                ReflectUtils.setFieldValue(mFieldResourcesImpl.get(resources), "mAssets", newAM);
            }
            clearPreloadTypedArrayIssue(resources);
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    // Only the mPackages map is walked here, not mResourcePackages.
    private void setResourceToLoadedApk(AssetManager newAM) throws Throwable {
        Field f=ReflectUtils.getDeclaredField("android.app.LoadedApk","mResources");
        Map<String, WeakReference<?>> pkgs=(Map<String, WeakReference<?>>)ReflectUtils.getFieldValue(mAt,"mPackages");
        for (Map.Entry<String, WeakReference<?>> entry : pkgs.entrySet()) {
            Object loadedApk = entry.getValue().get();
            if (loadedApk == null) {
                continue;
            }
            replaceResources((Resources) f.get(loadedApk), newAM);
        }
    }

    private void setResourceToContextImpl(Context base, AssetManager newAM) throws Exception {
        if (base == null) {
            return;
        }
        //base is ContextIml
        Resources res =(Resources) ReflectUtils.getFieldValue(base, "mResources");
        replaceResources(res, newAM);
        // Clearing mTheme makes the context build a new theme from the new assets on its next
        // getTheme call.
        ReflectUtils.setFieldValue(base, "mTheme", null);
    }

    public Object getPatchApkAssets(){
        return mApkAssets;
    }

    public long getPatchApkAssetPtr(){
        return mAssetPtr;
    }

    // Returns true only when the apk was loaded and installed as the AssetManager's sole
    // ApkAssets; any failure, including a missing loadFromPath method, is logged and gives false.
    private boolean setApkAssets(Context ctx,String srcApk) {
        try {
            if (mApkAssets == null) {
                mApkAssets = mMethodLoadFromPath.invoke(null,srcApk);
            }

            AssetManager am = ctx.getResources().getAssets();
            // The array class is built by name, so for a class named android.content.res.ApkAssets
            // the lookup string is "[Landroid.content.res.ApkAssets;".
            Class<?> clsArrApkAssets = Class.forName("[L" + mApkAssets.getClass().getName() + ";");
            Method m = ReflectUtils.getDeclaredMethod(am.getClass(),"setApkAssets", new Class[]{clsArrApkAssets,boolean.class});
            // The boolean passed as true asks setApkAssets to invalidate the AssetManager's
            // caches.
            m.invoke(am, CmnUtils.newArray(mApkAssets.getClass(), mApkAssets), true);
            mAssetPtr=(Long)ReflectUtils.getFieldValue(am,"mObject");
            return true;
        }catch (Throwable e){
            Logger.e(e);
        }
        return false;
    }

    // For every ResourcesImpl key whose mResDir equals the old path, rewrites the path and
    // recomputes the cached hash; when newAM is non-null, every live ResourcesImpl, matching or
    // not, also gets it as its assets.
    private void patchResourceKey(String targetResFile,String replaceResFile,AssetManager newAM){
        for(int i=0;i<mResourceImpls.size();i++) {
            Object obj=mResourceImpls.keyAt(i);
            Object subObj=ReflectUtils.getFieldValue(obj, "mResDir");
            if (TextUtils.equals(targetResFile, (String) subObj)) {
                // ResourcesKey caches its hash in mHash, so after mResDir is rewritten the hash is
                // rebuilt from the same fields in this order. Each step multiplies by 31, a null
                // term adding 0 as in the platform's hash, so reordering or dropping a term changes
                // the result. With only mResDir set to a path whose hash is h: 17*31 + h = 527 + h.
                int hash=17;
                ReflectUtils.setFieldValue(obj,"mResDir", replaceResFile);
                hash=hash*31+Objects.hashCode(replaceResFile);
                //mSplitResDirs
                subObj=ReflectUtils.getFieldValue(obj,"mSplitResDirs");
                hash=hash*31+ Arrays.hashCode((Object[])subObj);
                //mOverlayPaths
                if(Build.VERSION_CODES.R<Build.VERSION.SDK_INT){
                    subObj=ReflectUtils.getFieldValue(obj,"mOverlayPaths");
                }else{
                    subObj=ReflectUtils.getFieldValue(obj,"mOverlayDirs");
                }
                hash=hash*31+ Arrays.hashCode((Object[])subObj);
                //mLibDirs
                subObj=ReflectUtils.getFieldValue(obj,"mLibDirs");
                hash=hash*31+ Arrays.hashCode((Object[])subObj);
                //mDisplayId
                subObj=ReflectUtils.getFieldValue(obj,"mDisplayId");
                // Above R the display id is hashed through Objects.hashCode, so null adds 0 after
                // the multiply; at or below R a null id skips the multiply step altogether, and a
                // non-null one adds its int value, e.g. display 0 adds 0.
                if(Build.VERSION_CODES.R<Build.VERSION.SDK_INT){
                    hash=hash*31+Objects.hashCode(subObj);
                }else{
                    if(subObj!=null){
                        hash=hash*31+((Integer) subObj);
                    }
                }
                //overrideConfig
                subObj=ReflectUtils.getFieldValue(obj,"mOverrideConfiguration");
                hash = 31 * hash + Objects.hashCode(subObj);
                //mCompatInfo
                subObj=ReflectUtils.getFieldValue(obj,"mCompatInfo");
                hash = 31 * hash + Objects.hashCode(subObj);
                //mLoaders
                subObj=ReflectUtils.getFieldValue(obj,"mLoaders");
                hash = 31 * hash + Arrays.hashCode((Object[])subObj);
                // The recomputed hash is written back so lookups in the keyed map use the same
                // value as a key built fresh with these fields.
                ReflectUtils.setFieldValue(obj,"mHash", hash);
            }

            if(newAM!=null){
                obj=mResourceImpls.valueAt(i).get();
                if(obj!=null) {
                    ReflectUtils.setFieldValue(obj,"mAssets", newAM);
                }
            }
        }

    }

    // Rewrites each LoadedApk whose resource directory is the app's sourceDir, then redirects
    // resources either by installing ApkAssets in place or by building a new AssetManager; finally
    // lets the installed callback fix the application theme and optionally installs the callback.
    public void monkeyPatchExistingResources(Context context, String externalResourceFile, boolean replaceTheme) throws Throwable {
        if(TextUtils.isEmpty(externalResourceFile)) return;
        ApplicationInfo info = context.getApplicationInfo();
        String srcApk=info.sourceDir;

        Object value = mFieldPackages.get(mAt);
        for (Map.Entry<String, WeakReference<?>> entry : ((Map<String, WeakReference<?>>) value).entrySet()) {
            Object loadedApk = entry.getValue().get();
            if (loadedApk == null) {
                continue;
            }
            String resDirPath =(String) mFieldResDir.get(loadedApk);
            // Only LoadedApks pointing at the app's own sourceDir are redirected; other packages
            // keep their directories.
            if (TextUtils.equals(srcApk, resDirPath)) {
                mFieldResDir.set(loadedApk, externalResourceFile);
            }
        }


        if(setApkAssets(context,externalResourceFile)){
            // The existing AssetManager was changed in place, so only the keys need their path and
            // hash rewritten.
            patchResourceKey(srcApk,externalResourceFile,null);
        }else {
            //Create a new AssetManager instance and point it to the resources
            final Object newAmBuilder=ReflectUtils.getDeclaredConstructor("android.content.res.AssetManager$Builder",new Class[]{}).newInstance();
            Method m=ReflectUtils.getDeclaredMethod(newAmBuilder,"addApkAssets", mApkAssets.getClass());
            m.invoke(newAmBuilder,mApkAssets);

            Method m1=ReflectUtils.getDeclaredMethod(newAmBuilder,"build");
            final AssetManager newAm = (AssetManager)m1.invoke(newAmBuilder);
            // Uses the shared reference view fetched by initResourceMembers rather than reading
            // ResourcesManager again.
            for (WeakReference<Resources> wr : mReferences) {
                Resources tmpRes = wr.get();
                if (tmpRes != null) {
                    replaceResources(tmpRes, newAm);
                }
            }
            patchResourceKey(srcApk,externalResourceFile,newAm);
        }

        // Only a callback installed by an earlier setTheme call is used here; its errors are
        // ignored.
        if(sCallback!=null){
            try{
                sCallback.fixThemeForApplicationInfo(info);
            }catch (Throwable ee){}
        }

        if (replaceTheme) {
            setTheme(context, externalResourceFile);
        }
    }

    // Acquires pooled TypedArrays until the pool returns null and drops them, so none built
    // against the old assets is handed out again; any reflection failure is ignored.
    private static void clearPreloadTypedArrayIssue(Resources resources) {
        try{
            Object origTypedArrayPool=ReflectUtils.getFieldValue(resources,"mTypedArrayPool");
            Method acquireMethod=ReflectUtils.getDeclaredMethod(origTypedArrayPool,"acquire");
            while (acquireMethod.invoke(origTypedArrayPool) != null);
        }catch (Throwable e){}
    }

    /**
     * Installs a callback on the ActivityThread handler that fixes the themes
     * of components declared in the given apk.
     *
     * @param base context used to parse the apk
     * @param apk will be used apk path
     */
    private void setTheme(Context base, String apk) {
        // Runs once per process because the callback is static; the apk is parsed for its
        // activities, services and providers, and providers already bound are fixed at once since
        // they may be installed before any handled message.
        if(sCallback==null && base!=null) {
            PackageInfo pi = base.getPackageManager().getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
            sCallback = new EnvPatcherCallback(pi, mAt);
            sCallback.fixProviders(mAt);
        }
    }

    // Handler callback installed on the ActivityThread's H handler that passes each launched
    // activity's, created service's or installed provider's info to a ResFixer before the original
    // callback or the handler itself processes the message.
    static class EnvPatcherCallback implements Handler.Callback{

        /**
         * Message codes read from H's static constants; a constant the platform lacks leaves its
         * code at 0.
         */
        private int LAUNCH_ACTIVITY = 0;
        private int RELAUNCH_ACTIVITY = 0;
        private int CREATE_SERVICE = 0;
        private int INSTALL_PROVIDER = 0;
        private int EXECUTE_TRANSACTION=0;

        private final ResFixer mResFixer;
        private Handler.Callback mOrgCB=null;

        public EnvPatcherCallback(PackageInfo pi,Object at){
            mResFixer=new ResFixer(pi);

            try {
                Object objH=ReflectUtils.getFieldValue(at,"mH");
                Class<?> cls=objH.getClass();
                Integer val;
                val=(Integer)ReflectUtils.getStaticFieldValue(cls,"LAUNCH_ACTIVITY");
                if(val!=null){LAUNCH_ACTIVITY =val;}
                val=(Integer)ReflectUtils.getStaticFieldValue(cls,"RELAUNCH_ACTIVITY");
                if(val!=null){RELAUNCH_ACTIVITY =val;}
                val=(Integer)ReflectUtils.getStaticFieldValue(cls,"CREATE_SERVICE");
                if(val!=null){CREATE_SERVICE =val;}
                val=(Integer)ReflectUtils.getStaticFieldValue(cls,"INSTALL_PROVIDER");
                if(val!=null){INSTALL_PROVIDER=val;}
                val=(Integer)ReflectUtils.getStaticFieldValue(cls,"EXECUTE_TRANSACTION");
                if(val!=null){EXECUTE_TRANSACTION=val;}

                // The previous mCallback is kept so handleMessage can chain to it, then this
                // callback replaces it.
                Field f=ReflectUtils.getDeclaredField(cls,"mCallback");
                mOrgCB=(Handler.Callback)f.get(objH);
                f.set(objH,this);
            }catch (Throwable e){
                Logger.e(e);
            }
        }

        /**
         * Reads the providers list of the bound application data and fixes each one's theme; a
         * missing bound application does nothing.
         */
        public void fixProviders(Object at){
            try {
                Object objBA=ReflectUtils.getFieldValue(at,"mBoundApplication");
                if(objBA==null) {return;}
                List<ProviderInfo> pvds=(List<ProviderInfo>)ReflectUtils.getFieldValue(objBA,"providers");
                if(pvds!=null){ for(ProviderInfo info : pvds){ mResFixer.fixThemeForComponentInfo(info); } }
            }catch (Throwable e){
                Logger.e(e);
            }
        }

        public void fixThemeForApplicationInfo(ApplicationInfo ai){
            mResFixer.fixThemeForApplicationInfo(ai);
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Activity launch and relaunch carry the ActivityInfo in the message object's
                // activityInfo field.
                if (LAUNCH_ACTIVITY==msg.what || RELAUNCH_ACTIVITY==msg.what) {
                    final Object obj=ReflectUtils.getFieldValue(msg.obj, "activityInfo");
                    mResFixer.fixThemeForActivityInfo((ActivityInfo)obj);
                }else if (CREATE_SERVICE == msg.what) {
                    final ServiceInfo info=(ServiceInfo)ReflectUtils.getFieldValue(msg.obj, "info");
                    mResFixer.fixThemeForComponentInfo(info);
                }else if (INSTALL_PROVIDER == msg.what) {
                    mResFixer.fixThemeForComponentInfo((ComponentInfo)msg.obj);
                }else if(EXECUTE_TRANSACTION==msg.what){
                    Method m=ReflectUtils.getDeclaredMethod(msg.obj,"getCallbacks");
                    List<Object> cbs= (List<Object>)m.invoke(msg.obj);
                    if(cbs!=null && cbs.size()>0){
                        Class<?> cls=Class.forName("android.app.servertransaction.LaunchActivityItem");
                        for(Object cb : cbs){
                            if(cls.isInstance(cb)){
                                final ActivityInfo ai=(ActivityInfo)ReflectUtils.getFieldValue(cb,"mInfo");
                                mResFixer.fixThemeForActivityInfo(ai);
                            }
                        }
                    }

                }
            }catch (Throwable e){
                Logger.e(e);
            }

            // The message always goes on to the previous callback when there was one; returning
            // false otherwise lets the Handler run its own handleMessage.
            if(mOrgCB!=null){
                return mOrgCB.handleMessage(msg);
            }
            return false;
        }
    }

}
