/*
 * Wraps Android Log behind one static switch that decides whether debug, verbose and info output
 * is written and whether personal text is shown. Error and warning calls always pass through, so
 * failures are reported even with the switch off. The same switch picks between the full Android
 * stack trace and a trace built by hand.
 */
package com.search.queryparser.utils;

import android.util.Log;

public class QpLog {
    /**
     * Shared by every caller; setLoggable flips it for the whole process.
     */
    private static boolean Loggable = true;

    /**
     * Returns the text unchanged while logging is on, otherwise the fixed mask "****".
     */
    public static String PII(String input) {
        return isLoggable() ? input : "****";
    }

    /**
     * Joins the parts with no separator, so d(tag, "a", "b") logs "ab"; the join is skipped
     * entirely when logging is off.
     */
    public static void d(String tag, String... list) {
        if (isLoggable()) {
            StringBuilder sb = new StringBuilder();
            for (String item : list) {
                sb.append(item);
            }
            Log.d(tag, sb.toString());
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * With logging off, builds the exception class, its message and every frame, but leaves out
     * the cause chain that the Android trace includes.
     */
    public static String getTruncatedStackTraceString(Throwable ex) {
        if (isLoggable()) {
            return Log.getStackTraceString(ex);
        }
        StringBuilder result = new StringBuilder(ex.getClass().toString());
        StackTraceElement[] stackTrace = ex.getStackTrace();
        int size = stackTrace.length;
        result.append(": ").append(ex.getMessage());
        for (int i = 0; i < size; i++) {
            result.append("\n").append("    at ").append(stackTrace[i].toString());
        }
        return result.toString();
    }

    public static void i(String tag, String msg) {
        if (isLoggable()) {
            Log.i(tag, msg);
        }
    }

    public static boolean isLoggable() {
        return Loggable;
    }

    public static void setLoggable(boolean loggable) {
        Loggable = loggable;
    }

    public static void v(String tag, String... list) {
        if (isLoggable()) {
            StringBuilder sb = new StringBuilder();
            for (String item : list) {
                sb.append(item);
            }
            Log.v(tag, sb.toString());
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
