/*
 * Reports whether the app's manifest metadata declares an appcompat support version above 14.1.0.
 * The version is read through the package manager, and only a successful comparison is cached in a
 * static field.
 */
package com.valberen.sauaar.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valberen.sau.common.utils.LogUtil;

public class CommonUtils {
    private static final String COUI_VERSION_14_1_0 = "14.1.0";
    private static final String META_DATA_KEY_COUI_SUPPORT_TARGET = "coui.support.appcompat.version";
    private static final String TAG = "CommonUtils";
    /**
     * Stays null until a version string has been read and compared, and then answers every later
     * call that has a non-null context.
     */
    public static Boolean cachedIsAfterWithCOUI141 = null;

    public static boolean isAfterWithCOUI141(Context context) {
        if (context == null) {
            LogUtil.error(TAG, "method isAfterWithCOUI141 context is null");
            return false;
        } else if (cachedIsAfterWithCOUI141 != null) {
            return cachedIsAfterWithCOUI141.booleanValue();
        } else {
            try {
                // 128 == PackageManager.GET_META_DATA
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
                String versionStr = "";
                if (!(info == null || info.metaData == null)) {
                    versionStr = info.metaData.getString(META_DATA_KEY_COUI_SUPPORT_TARGET);
                }
                // A missing or empty value returns false without caching, so a later call looks it
                // up again.
                if (TextUtils.isEmpty(versionStr)) {
                    LogUtil.warn(TAG, "coui versionStr is empty");
                    return false;
                }
                boolean isAfter = false;
                // This is plain string ordering, not numeric: "14.1.1" or "15.0.0" give true, and
                // "14.1.0" itself gives false.
                if (COUI_VERSION_14_1_0.compareTo(versionStr) < 0) {
                    isAfter = true;
                }
                cachedIsAfterWithCOUI141 = Boolean.valueOf(isAfter);
                return isAfter;
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup returns false and leaves the cache empty.
                LogUtil.warn(TAG, "get coui version metaData fail! error = " + e.getMessage());
                return false;
            }
        }
    }
}
