/*
 * Reads system properties through a wrapper class. It returns the caller's default when the key is
 * null or empty, or when the wrapper method or class is missing at runtime, and logs that linkage
 * error. getString is getStringWithDefault with an empty-string default.
 */
package com.oplus.oss.common.system;

import android.text.TextUtils;
import android.util.Log;

import com.oplus.wrapper.os.SystemProperties;

public class SystemProps {
    private static final String TAG = "SystemProps";

    public static boolean getBoolean(String str, boolean z) {
        if (TextUtils.isEmpty(str)) {
            return z;
        }
        try {
            // Only these two linkage errors are caught; any other exception from the wrapper
            // reaches the caller.
            return SystemProperties.getBoolean(str, z);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "get prop boolean error:" + e.getMessage());
            return z;
        }
    }

    public static int getInt(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return i;
        }
        try {
            return SystemProperties.getInt(str, i);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "get prop int error:" + e.getMessage());
            return i;
        }
    }

    public static String getString(String str) {
        return getStringWithDefault(str, "");
    }

    public static String getStringWithDefault(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return str2;
        }
        try {
            return SystemProperties.get(str, str2);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "get prop error:" + e.getMessage());
            return str2;
        }
    }
}
