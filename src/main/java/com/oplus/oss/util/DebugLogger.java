package com.oplus.oss.util;

import android.content.Context;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.LogProxy;

/**
 * The log sink behind DmpLog.error/report: these keep the caller's raw tag (no "DMP-" prefix).
 * log/debug write info/debug lines under the same raw tag.
 */
public class DebugLogger {

    /** Sets the debug/verbose switches from the device before the first line is written. */
    public static void init(Context context) {
        LogProxy.init(context);
    }

    public static void log(String tag, String msg) {
        LogProxy.info(tag, msg);
    }

    public static void logMaybeMasked(String tag, String msg, boolean mask) {
        LogProxy.info(tag, mask ? DmpLog.sanitize(msg) : msg);
    }

    public static void debug(String tag, String msg) {
        LogProxy.debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        LogProxy.error(tag, msg);
    }

    public static void report(String tag, String msg) {
        LogProxy.info(tag, msg);
    }
}
