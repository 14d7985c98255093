/*
 * Reports whether a secure app setting equals exactly 1, reading 0 when it is absent, so values
 * such as 2 also give false; any exception is logged and treated as disabled.
 */
package com.oplus.oss.common.system;

import android.content.Context;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.providers.AppSettings;

public class SystemSettingsHelper {
    private static final String TAG = "SystemSettings";

    public static boolean isSettingEnabled(Context context, String str) {
        try {
            return AppSettings.Secure.getInt(context.getContentResolver(), str, 0) == 1;
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "get system setting value error :" + e.getMessage(), e);
            return false;
        }
    }
}
