package com.oplus.oss.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.util.DebugLogger;

import java.util.function.Supplier;

public class DmpLog {
  public static boolean verbose = false;
  public static Boolean apkDebuggable;

  public static void debug(String TAG, String msg) {
    LogProxy.debug(logTag(TAG), msg);
  }

  public static void debugLazy(String TAG, Supplier<String> msg) {
    // The supplier is always invoked here.
    debug(TAG, msg.get());
   }

  public static void debugMaybeMasked(String TAG, String msg, boolean mask) {
    if (mask) {
      LogProxy.debug(logTag(TAG), sanitize(msg));
    } else {
      LogProxy.debug(logTag(TAG), msg);
    }
  }

  public static void debugWithThrowable(String TAG, String msg, Throwable tr) {
    debug(TAG, msg + "\n" + Log.getStackTraceString(tr));
  }

  /**
   * Uses the raw TAG without the "DMP-" prefix, and also attaches the text to BuriedManager's
   * extra info.
   */
  public static void error(String TAG, String msg) {
    String errMsg = TAG + " " + msg;
    BuriedManager.getInstance().addExtraInfo(errMsg);
    DebugLogger.error(TAG, msg);
  }

  public static void errorWithThrowable(String TAG, String msg, Throwable tr) {
    error(TAG, msg + "\n" + Log.getStackTraceString(tr));
  }

  public static void info(String TAG, String msg) {
    LogProxy.info(logTag(TAG), msg);
  }

  /**
   * Logs info, passing the text through {@link #sanitize(Object)} when mask is set.
   */
  public static void infoMaybeMasked(String TAG, String msg, boolean mask) {
    if (mask) {
      LogProxy.info(logTag(TAG), sanitize(msg));
    } else {
      LogProxy.info(logTag(TAG), msg);
    }
  }

  public static void infoWithThrowable(String TAG, String msg, Throwable tr) {
    info(TAG, msg + "\n" + Log.getStackTraceString(tr));
  }

  public static void report(String TAG, String msg) {
    DebugLogger.report(TAG, msg);
  }

  public static void wtf(String TAG, String msg) {
    LogProxy.verbose(logTag(TAG), msg);
  }

  public static void warn(String TAG, String msg) { LogProxy.warn(logTag(TAG), msg); }

  public static void reportWithThrowable(String TAG, String msg, Throwable tr) {
    report(TAG, msg + "\n" + Log.getStackTraceString(tr));
  }

  public static void reportThrowable(String TAG, Throwable tr) {
    report(TAG, Log.getStackTraceString(tr));
  }

  public static String logTag(String tag) {
    return "DMP-" + tag;
  }

  /**
   * Format throwable for logging. Default format is only class name + message + stack of
   * first/last 5 stack traces, to reduce the output length, especially for file logs. If
   * we are really want the full stack trace, invoke {@link Log.getStackTraceString(Throwable)}.
   *
   * @param tr
   * @return A string for log output, contains only class + message + 10 stack traces.
   */
  public static String formatThrowable(Throwable tr) {
    // In verbose mode the full trace is returned. Otherwise the first five and last five frames
    // are kept: 12 frames print 0-4 and 7-11, while 10 frames or fewer print in full.
    if (verbose) {
      return Log.getStackTraceString(tr);
    }
    StringBuilder sb = new StringBuilder(tr.getClass().toString());
    StackTraceElement[] stackTraceElements = tr.getStackTrace();
    int len = stackTraceElements.length;
    sb.append(": ").append(tr.getMessage());
    for (int i = 0; i < len; i++) {
      sb.append("\n    at ").append(stackTraceElements[i].toString());
      if (i == 4) {
        // jump to the last frames; the loop increment is compensated
        i = Math.max(len - 5, 5) - 1;
      }
    }
    return sb.toString();
  }

  /**
   * Sets verbose before LogProxy starts, so formatThrowable and sanitize already see it.
   */
  public static void init(Context context, boolean verbose) {
    DmpLog.verbose = verbose;
    LogProxy.init(context);
    DmpLog.info("DmpLog", "init over");
  }
  /**
   * If this apk is debug version
   *
   * @return true for debug version, otherwise false
   */
  public static boolean isApkInDebug() {
    // The flag is cached only after a successful read. With no context nothing is cached, the call
    // returns false, and the next call tries again.
    if (apkDebuggable != null) {
      return apkDebuggable;
    }
    try {
      Context context = ContextUtils.getContext();
      if (context != null) {
        apkDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      } else {
        Log.e(logTag("DmpLog"), "isApkInDebug: null context");
      }
    } catch (Exception ex) {
      Log.e("DmpLog", "isApkInDebug error: " + ex.getMessage());
    }
    return apkDebuggable != null && apkDebuggable;
  }

  public static String sanitize (Object obj) {
    // In verbose mode the real value is printed; reading from a Bundle first forces it to
    // unparcel, so its contents show. Otherwise every non-null value becomes "***".
    if (verbose) {
      if (obj instanceof Bundle) {
        Bundle bundle = (Bundle) obj;
        bundle.get("DmpLog");// ensure unparcel() has been called
      }
      return String.valueOf(obj);
    }
    return obj == null ? "null" : "***";
  }
}
