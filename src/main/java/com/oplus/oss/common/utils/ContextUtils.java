/*
 * Holds process-wide static state: the application context set by attachContext, a lazily detected
 * process kind, a cached version code, and version strings set by setApkVersion. Most getters read
 * appContext directly, so attachContext must run before them. isMainProcess calls
 * ensureProcessState, which runs initProcessState only while processState is still PROCESS_OTHER,
 * so a failed or unmatched detection is retried on later calls.
 */
package com.oplus.oss.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

public class ContextUtils {

    public static volatile Context appContext;

    private static final int PROCESS_OTHER = 0;
    private static final int PROCESS_DMP_MAIN = 1;
    private static final int PROCESS_APP_MAIN = 2;
    private static final int PROCESS_MODULE_UPDATE = 4;

    public static boolean debuggable;

    public static String apkVersionInfo = "";

    public static String buildNumber = "";


    /**
     * Holds one of the PROCESS_* values and stays PROCESS_OTHER (0) until initProcessState
     * recognises the process name.
     */
    public static int processState;

    public static int versionCode;


    public static void attachContext(Context context) {
        appContext = context;
    }

    public static AssetManager getAssets() {
        // The null check only logs; the call below still requires an attached context.
        if (null == appContext) {
            DmpLog.error("ContextUtils", "Context not attached in getAssets!");
        }
        return appContext.getAssets();
    }

    public static Context getContext() {
        if (null == appContext) {
            DmpLog.error("ContextUtils", "Context not attached!");
        }
        return appContext;
    }

    public static void ensureProcessState() {
        if (processState == PROCESS_OTHER) {
            initProcessState();
        }
    }

    public static String getMainProcessName() {
        return PackageUtils.getPackageName(appContext) + ":main";
    }

    public static SharedPreferences getSharedPrefs(String name) {
        if (null == appContext) {
            DmpLog.error("ContextUtils", "Context not attached in getSharedPrefs!");
        }
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    public static int getVersionCode() {
        // Only a positive code is cached; while it is 0 (no context, no PackageManager or a failed
        // lookup), the lookup is repeated on the next call.
        if (versionCode <= 0 && null != appContext) {
            PackageManager packageManager = appContext.getPackageManager();
            if (null != packageManager) {
                try {
                    versionCode = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    DmpLog.error("ContextUtils", "getVersionCode failed:" + e.getMessage());
                }
            }
        }
        return versionCode;
    }

    /** Version code of the gallery app, 0 when it is not installed. */
    public static int getGalleryVersionCode() {
        try {
            // Not cached: it queries the PackageManager on every call and needs an attached
            // context.
            return appContext.getPackageManager().getPackageInfo("com.coloros.gallery3d", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DmpLog.error("ContextUtils", "getGalleryVersionCode failed:" + e.getMessage());
            return 0;
        }
    }

    public static String getApkVersion() {
        return apkVersionInfo;
    }

    public static String getBuildNumber() {
        return buildNumber;
    }

    public static synchronized void initProcessState() {
        // Being synchronized, together with this check, lets concurrent first calls detect the
        // process once; later calls return as soon as a state is set.
        if (processState > 0) {
            DmpLog.info("ContextUtils", "initProcessState: has init.");
            return;
        }
        if (null == appContext) {
            DmpLog.report("ContextUtils", "initProcessState: null context.");
            return;
        }

        String procName = ProcessUtils.getProcessName();
        String pkgName = PackageUtils.getPackageName(appContext);
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(procName)) {
            DmpLog.report("ContextUtils", "initProcessState: invalid procName or pkgName.");
            return;
        }

        // Checked in order: the exact name "com.oplus.dmp", then a ":main" suffix, then
        // ":filedownloader"; any other name leaves the state at PROCESS_OTHER.
        if (TextUtils.equals("com.oplus.dmp", procName)) {
            processState = PROCESS_DMP_MAIN;
        } else if (procName.endsWith(":main")) {
            processState = PROCESS_APP_MAIN;
        } else if (procName.endsWith(":filedownloader")) {
            processState = PROCESS_MODULE_UPDATE;
        } else {
            DmpLog.info("ContextUtils", "initProcessState, unknown process: " + procName);
        }
    }


    public static boolean isDebuggable() {
        return debuggable;
    }

    public static boolean isMainProcess() {
        ensureProcessState();
        return processState == PROCESS_APP_MAIN;
    }


    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static void setApkVersion(String version, String number) {
        buildNumber = number;
        // Stores the number alone and also a combined string, so version "1.2" and number "34"
        // give "1.2-34".
        apkVersionInfo = version + "-" + number;
        DmpLog.info("ContextUtils", "ApkVersion:" + apkVersionInfo);
    }

}
