// Stand-in for the AI unit SDK's logger (com.oplus.aiunit.core.utils.LogUtil): Android's log.
package com.oplus.aiunit.core.utils;

import android.util.Log;

public class LogUtil {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        Log.e(tag, msg, cause);
    }

    public static void exception(String tag, String msg, Throwable cause) {
        Log.e(tag, msg, cause);
    }
}
