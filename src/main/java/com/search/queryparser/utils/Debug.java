/*
 * Reports whether the running app is built as debuggable, reading the flag from the package
 * manager once and then caching it.
 */
package com.search.queryparser.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Debug {
    private static boolean sFlag = false;
    private static boolean isInited = false;

    public static boolean isDebug() {
        Context context = ContextUtils.getContext();
        // Without a context the answer is true and nothing is cached, so later calls check again
        // once a context has been set.
        if (context == null) {
            return true;
        }

        if (!isInited) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                sFlag = (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                isInited = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                sFlag = true;
            }
        }
        return sFlag;
    }
}
