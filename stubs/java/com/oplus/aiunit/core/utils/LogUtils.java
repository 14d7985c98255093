// Stand-in for the AI unit SDK's short logger (com.oplus.aiunit.core.utils.LogUtils): Android's log.
package com.oplus.aiunit.core.utils;

import android.util.Log;

public class LogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
