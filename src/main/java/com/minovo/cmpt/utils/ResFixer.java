/*
 * Records the resource ids (logo, icon, theme, label, description, banner) of a PackageInfo's
 * application, activities, providers and services, keyed by component class name. It later writes
 * them back onto info objects with the same name, overwriting whatever ids those objects carry.
 * Fixing a component also fixes its applicationInfo with the recorded application ids.
 */
package com.minovo.cmpt.utils;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ResFixer {
    /**
     * An immutable snapshot of the ids. As a non-static inner class, each instance holds a
     * reference to its ResFixer.
     */
    public class ResourceInfo {
        final int logo;
        final int icon;
        final int theme;
        final int labelRes;
        final int descriptionRes;
        final int banner;

        public ResourceInfo(ActivityInfo ai) {
            this.logo = ai.logo;
            this.icon = ai.icon;
            this.theme = ai.theme;
            this.labelRes = ai.labelRes;
            this.descriptionRes = ai.descriptionRes;
            this.banner = ai.banner;
        }

        /**
         * ComponentInfo has no theme field, so theme is stored as 0.
         */
        public ResourceInfo(ComponentInfo ai) {
            this.logo = ai.logo;
            this.icon = ai.icon;
            this.theme = 0;
            this.labelRes = ai.labelRes;
            this.descriptionRes = ai.descriptionRes;
            this.banner = ai.banner;
        }

        public ResourceInfo(ApplicationInfo ai) {
            this.logo = ai.logo;
            this.icon = ai.icon;
            this.theme = ai.theme;
            this.labelRes = ai.labelRes;
            this.descriptionRes = ai.descriptionRes;
            this.banner = ai.banner;
        }

        public void fill(ActivityInfo ai) {
            ai.logo = this.logo;
            ai.icon = this.icon;
            ai.theme = this.theme;
            ai.labelRes = this.labelRes;
            ai.descriptionRes = this.descriptionRes;
            ai.banner = this.banner;
        }

        /**
         * Theme is not written here. Because fixThemeForComponentInfo passes a ComponentInfo-typed
         * value, this overload is chosen even when the object is an ActivityInfo, so its theme is
         * left unchanged.
         */
        public void fill(ComponentInfo ai) {
            ai.logo = this.logo;
            ai.icon = this.icon;
            ai.labelRes = this.labelRes;
            ai.descriptionRes = this.descriptionRes;
            ai.banner = this.banner;
        }

        public void fill(ApplicationInfo ai) {
            ai.logo = this.logo;
            ai.icon = this.icon;
            ai.theme = this.theme;
            ai.labelRes = this.labelRes;
            ai.descriptionRes = this.descriptionRes;
            ai.banner = this.banner;
        }
    }


    private final Map<String, ResourceInfo> mMaps = new HashMap<>();
    private ResourceInfo mAppRi = null;

    /**
     * pi.applicationInfo must be non-null. Activities, providers and services share one map, so an
     * entry added later with the same name replaces an earlier one.
     */
    public ResFixer(PackageInfo pi) {
        this.mAppRi = new ResourceInfo(pi.applicationInfo);
        if (pi.activities != null) {
            for (ActivityInfo info : pi.activities) {
                mMaps.put(info.name, new ResourceInfo(info));
            }
        }
        if (pi.providers != null) {
            for (ProviderInfo info : pi.providers) {
                mMaps.put(info.name, new ResourceInfo(info));
            }
        }
        if (pi.services != null) {
            for (ServiceInfo info : pi.services) {
                mMaps.put(info.name, new ResourceInfo(info));
            }
        }
    }

    public void fixThemeForActivityInfo(ActivityInfo ai) {
        // ai itself must be non-null. If the name is unknown, ai and its applicationInfo are left
        // untouched.
        ResourceInfo ri = mMaps.get(ai.name);
        if (ri != null) {
            ri.fill(ai);
            fixThemeForApplicationInfo(ai.applicationInfo);
        }
    }

    public void fixThemeForComponentInfo(ComponentInfo info) {
        if (info != null) {
            ResourceInfo ri = mMaps.get(info.name);
            if (ri != null) {
                ri.fill(info);
                fixThemeForApplicationInfo(info.applicationInfo);
            }
        }
    }

    public ResourceInfo getResourceInfo(String name) {
        // A null or empty name gives null instead of a map lookup.
        if (!TextUtils.isEmpty(name)) {
            return mMaps.get(name);
        }
        return null;
    }

    public void fixThemeForApplicationInfo(ApplicationInfo
                                                   ai) {
        // mAppRi is always set by the constructor, so in practice only a null ai makes this a
        // no-op.
        if (mAppRi != null && ai != null) {
            mAppRi.fill(ai);
        }
    }
}
