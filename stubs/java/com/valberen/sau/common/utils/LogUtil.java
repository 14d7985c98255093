// Stand-in for the update client's logger (com.valberen.sau.common.utils.LogUtil): Android's log.
package com.valberen.sau.common.utils;

import android.util.Log;

public class LogUtil {
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
