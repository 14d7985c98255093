/*
 * Wraps PackageManager queries about packages and about this app's own components. Lookups that
 * throw become null or false rather than propagating, and component state is read by
 * isComponentEnabled and written by setComponentEnabled on the same ComponentName built from the
 * context and class.
 */
package com.oplus.oss.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PackageUtils {

    /**
     * Returns null when the package is missing, when the context is null, or when the app declares
     * no meta-data.
     */
    public static Bundle getMetaData(Context context, String pkgName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        if (context != null) {
            return context.getPackageName();
        }
        // Used when no context is available, as in ContextUtils before attachContext.
        return "com.oplus.oss";
    }

    public static boolean isComponentEnabled(Context context, Class<?> clazz, boolean defaultIfNotSetting) {
        boolean ret = false;
        if (context != null && clazz != null) {
            ComponentName cmp = new ComponentName(context, clazz);
            PackageManager pm = context.getPackageManager();
            final int state = pm.getComponentEnabledSetting(cmp);
            // COMPONENT_ENABLED_STATE_DEFAULT means the manifest value applies, which the caller
            // supplies; every disabled state, including disabled-by-user, maps to false.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                ret = defaultIfNotSetting;
            } else if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public static boolean isAppEnabled(Context context, String pkg) {
        PackageManager pkgMgr = context.getPackageManager();
        try {
            // A package that is not installed returns false, as does any other exception from the
            // lookup.
            ApplicationInfo info = pkgMgr.getApplicationInfo(pkg, 0);
            return info.enabled;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        if (context == null || pkg == null) {
            return false;
        }
        PackageManager pkgMgr = context.getPackageManager();
        try {
            pkgMgr.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void setComponentEnabled(Context context, final boolean enable, Class<?> clazz) {
        if (context != null && clazz != null) {
            ComponentName cmp = new ComponentName(context, clazz);
            PackageManager pm = context.getPackageManager();
            // Writes an explicit enabled or disabled state, never the default, so
            // isComponentEnabled ignores its default argument afterwards; DONT_KILL_APP keeps the
            // app process running.
            pm.setComponentEnabledSetting(cmp,
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
