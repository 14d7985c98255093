/*
 * A static facade over one Logger, built by initHLog from a Settings object, and the SimpleLog
 * taken from that Logger. The level methods d, e, i, v and w write through the SimpleLog. The a
 * methods and the file, flush, upload and config methods go to the Logger. Before initHLog runs,
 * the log methods fall back to android.util.Log.e with a fixed prefix, and the other methods do
 * nothing or return null or false. Calling initHLog again swaps in a fresh Logger and SimpleLog,
 * and mSettings supplies the business and credential values that upload calls need.
 */
package com.heytap.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.log.config.IDynConfig;
import com.heytap.log.log.SimpleLog;
import com.heytap.log.uploader.UploadManager;

import java.io.File;
import java.util.HashMap;

public class HLog {
    private static final String TAG = "NearX-HLog";
    /**
     * Set only by initHLog; every non-level method checks that it is non-null before delegating to
     * it.
     */
    private static Logger innerLog;
    /**
     * Never null once initHLog returns, because it falls back to a SimpleLog built with null; the
     * d, e, i, v and w methods are guarded by it.
     */
    private static SimpleLog mSimpleLog;
    /**
     * Assigned in initHLog before innerLog, so any method that finds innerLog non-null can read
     * the business and credential values here without its own null check.
     */
    private static Settings mSettings;

    /**
     * The a methods route to the Logger rather than the SimpleLog, so they are guarded by innerLog
     * instead of mSimpleLog.
     */
    public static void a(String msg) {
        if (null == innerLog) {
            Log.e(TAG, "HLog未初始化-->" + msg);
            return;
        }
        innerLog.a(TAG, msg);
    }

    public static void a(String tag, String msg) {
        if (null == innerLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        innerLog.a(tag, msg);
    }

    /**
     * When uninitialized, the fallback logs under TAG, not the given tag; otherwise the extra map
     * is passed on to the Logger with the message.
     */
    public static void a(String tag, String s, HashMap<String, String> logInfo) {
        if (null == innerLog) {
            Log.e(TAG, "HLog未初始化-->" + s);
            return;
        }
        innerLog.a(tag, s, logInfo);
    }

    public static void checkOPushDataContent(String opushDataContent) {
        // A null or empty content string is dropped before it reaches the Logger.
        if (innerLog != null && !TextUtils.isEmpty(opushDataContent)) {
            innerLog.checkOPushDataContent(opushDataContent);
        }
    }

    @Deprecated
    public static void checkUploadForCdn(UploadManager.UploadCheckerForCdnListener listener) {
        if (innerLog != null) {
            // Passes the business from the settings given at init together with the caller's
            // listener.
            innerLog.checkMultiUploadForCdnSilent(mSettings.getBusiness(), listener);
        }
    }

    public static void d(String msg) {
        if (null == mSimpleLog) {
            Log.e(TAG, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.d(tag, msg);
    }

    /**
     * The isDebug flag is passed to SimpleLog unchanged; the Log.e fallback ignores it.
     */
    public static void d(String tag, String msg, boolean isDebug) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.d(tag, msg, isDebug);
    }

    public static void deleteLogFile() {
        if (innerLog != null) {
            innerLog.deleteLogFile();
        }
    }

    public static void e(String msg) {
        if (null == mSimpleLog) {
            Log.e(TAG, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.e(tag, msg);
    }

    public static void e(String tag, String msg, boolean isDebug) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.e(tag, msg, isDebug);
    }

    public static void flush(boolean sync) {
        if (innerLog != null) {
            innerLog.flush(sync);
        }
    }

    /**
     * Returns null, not an empty array, before initHLog, so callers must check for null.
     */
    public static File[] getAllFiles() {
        if (innerLog != null) {
            return innerLog.getAllFiles();
        }
        return null;
    }

    public static Logger getInnerLog() {
        return innerLog;
    }

    @Deprecated
    public static String getNxBaggageInfo() {
        // Either a missing Logger or a missing dynamic config manager yields null.
        if (innerLog != null && innerLog.getDynConfigManager() != null) {
            return innerLog.getDynConfigManager().getBaggageInfos();
        }
        return null;
    }

    @Deprecated
    public static String getNxBaggageInfo(String key) {
        if (innerLog != null && innerLog.getDynConfigManager() != null) {
            return innerLog.getDynConfigManager().getBaggageInfos(key);
        }
        return null;
    }

    @Deprecated
    public static String getNxLogDto() {
        if (innerLog != null && innerLog.getDynConfigManager() != null) {
            return innerLog.getDynConfigManager().getNxLogConfig();
        }
        return null;
    }

    public static void i(String msg) {
        if (null == mSimpleLog) {
            Log.e(TAG, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.i(tag, msg);
    }

    public static void i(String tag, String msg, boolean isDebug) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.i(tag, msg, isDebug);
    }

    /**
     * 提供外部初始化log模块的接口
     *
     * @param settings 包含所有log参数的配置
     */
    public static void initHLog(Context context, Settings settings) {
        // Both arguments are required; if either is null, the method throws IllegalStateException
        // before any static field changes.
        if (context == null || settings == null) {
            throw new IllegalStateException("init log context or settings is null !");
        }
        mSettings = settings;
        if (innerLog != null) {
            innerLog = null;
        }
        // Each call builds a new Logger, and the previous one is dropped without quit being called
        // on it.
        innerLog = new Logger();
        innerLog.init(settings);
        // Takes the Logger's SimpleLog when it has one, else a SimpleLog built with null, so the
        // level methods stop using the Log.e fallback once init returns.
        mSimpleLog = innerLog.getSimpleLog() != null ? (SimpleLog) innerLog.getSimpleLog() : new SimpleLog(null);
    }

    /**
     * Reports false until initHLog has run.
     */
    public static boolean isDebug() {
        if (innerLog != null) {
            return innerLog.isDebug();
        }
        return false;
    }

    public static void quit() {
        if (innerLog != null) {
            innerLog.quit();
        }
    }

    public static void reportUpload(int hours, String uuid, UploadManager.ReportUploaderListener reportUploaderListener) {
        // A null listener returns before any time window is computed or any upload is requested.
        if (reportUploaderListener == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long start;
        // A zero or negative hour count is treated as one hour.
        if (hours <= 0) {
            hours = 1;
        }
        // Window length in milliseconds; the int is widened to long before multiplying, so hours =
        // 2 gives 7,200,000 ms and a range from now - 7,200,000 to now.
        start = hours * 3600000L;
        if (innerLog != null) {
            innerLog.setReporterListener(reportUploaderListener);
            // The current time as a string is passed together with the range; business, name and
            // secret come from mSettings and the uuid comes from the caller. Before init this
            // branch is skipped, so the listener is neither registered nor called.
            innerLog.reportUpload(
                    mSettings.getBusiness(),
                    now + "",
                    now - start,
                    now,
                    true,
                    "",
                    mSettings.getMdpName(),
                    uuid,
                    mSettings.getMdpSecret()
            );
        }
    }

    public static void reportUpload(String uuid, UploadManager.ReportUploaderListener reportUploaderListener) {
        // Shorthand for a one-hour window ending at the current time.
        reportUpload(1, uuid, reportUploaderListener);
    }

    public static void setDebug(boolean isDebug) {
        if (innerLog != null) {
            innerLog.setDebug(isDebug);
        }
    }

    @Deprecated
    public static void setNxLogConfig(String dto, IDynConfig iNxConfig) {
    }

    @Deprecated
    public static void updateLogConfig(String dto) {
        // A null or empty config string is ignored and leaves the Logger's configuration as it
        // was.
        if (innerLog != null && !TextUtils.isEmpty(dto)) {
            innerLog.updateLogConfig(dto);
        }
    }

    public static void v(String msg) {
        if (null == mSimpleLog) {
            Log.e(TAG, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.v(tag, msg);
    }

    public static void v(String tag, String msg, boolean isDebug) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.v(tag, msg, isDebug);
    }

    public static void w(String msg) {
        if (null == mSimpleLog) {
            Log.e(TAG, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.w(tag, msg);
    }

    public static void w(String tag, String msg, boolean isDebug) {
        if (null == mSimpleLog) {
            Log.e(tag, "HLog未初始化-->" + msg);
            return;
        }
        mSimpleLog.w(tag, msg, isDebug);
    }
}
