/*
 * Wraps android.util.Log with static switches: verbose and debug output are gated by flags that
 * init lowers, while info, warn and error always reach Log. Every level passes the message through
 * MarkdownUtils.maskUrls while logMaskingEnabled is true. Until init runs, all flags keep their
 * default of true.
 */
package com.oplus.oss.common.utils;

import android.content.Context;
import android.util.Log;

import com.oplus.oss.common.system.SystemProps;

/**
 * 相应的 release 版本日志开关控制.
 */
public class LogProxy {

    public static boolean verboseEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean logMaskingEnabled = true;

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            if (logMaskingEnabled) {
                // URLs are masked only while logMaskingEnabled holds. init leaves it set in every
                // branch.
                msg = MarkdownUtils.maskUrls(msg);
            }
            Log.d(tag, msg);
        }
    }


    public static void error(String tag, String msg) {
        if (logMaskingEnabled) {
            msg = MarkdownUtils.maskUrls(msg);
        }
        Log.e(tag, msg);
    }


    public static void info(String tag, String msg) {
        if (logMaskingEnabled) {
            msg = MarkdownUtils.maskUrls(msg);
        }
        Log.i(tag, msg);
    }


    /**
     * A "persist.sys.assert.panic" value of "true", or a VERBOSE-loggable "dmp" tag, keeps
     * everything on; a DEBUG-loggable tag turns off only verbose; otherwise both are turned off.
     * Flags are only ever cleared here, so calling init again cannot re-enable them.
     */
    public static void init(Context context) {
        boolean logKitEnable = false;
        try {
            // Comparing with "true".equalsIgnoreCase keeps a null property value from throwing.
            logKitEnable = "true".equalsIgnoreCase(SystemProps.getString("persist.sys.assert.panic"));
        } catch (Exception e) {
            logKitEnable = false;
            Log.e("LogProxy-Release", "init error: " + e.getMessage());
        }
        if (logKitEnable || Log.isLoggable("dmp", Log.VERBOSE)) {
            Log.i("LogProxy-Release", "init enable verbose, logKitEnabled:" + logKitEnable);
        } else if (Log.isLoggable("dmp", Log.DEBUG)) {
            verboseEnabled = false;
            Log.i("LogProxy-Release", "init enable debug");
        } else {
            debugEnabled = false;
            verboseEnabled = false;
            Log.i("LogProxy-Release", "init disable debug");
        }
        logMaskingEnabled = true;
        Log.i("LogProxy-Release", "init end");
    }


    public static void verbose(String tag, String msg) {
        if (verboseEnabled) {
            if (logMaskingEnabled) {
                msg = MarkdownUtils.maskUrls(msg);
            }
            Log.v(tag, msg);
        }
    }


    public static void warn(String tag, String msg) {
        if (logMaskingEnabled) {
            msg = MarkdownUtils.maskUrls(msg);
        }
        Log.w(tag, msg);
    }

}
