// Stand-in for the AI subsystem SDK's logger (com.oplus.aisubsystem.sdk.common.utils.SDKLog): Android's log.
package com.oplus.aisubsystem.sdk.common.utils;

import android.util.Log;

public class SDKLog {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
