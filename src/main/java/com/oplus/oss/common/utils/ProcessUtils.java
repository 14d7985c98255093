/*
 * Returns the current process name via Application.getProcessName (API 28+).
 */
package com.oplus.oss.common.utils;

import android.app.Application;

public class ProcessUtils {

    public static String getProcessName() {
        return Application.getProcessName();
    }
}
