// Stand-in for the vendor logger (com.oplus.utils.Logger): formats the message and writes it to
// Android's log.
package com.oplus.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }
}
