/*
 * Maps a uid to a package name. When the uid does not map to exactly one package, it falls back to
 * the running process whose pid matches the caller. The pid path scans running app processes and
 * takes the first listed package of the match, or else the process name up to its first colon. An
 * empty string comes back when there is no context, no activity manager or no matching process.
 */
package com.oplus.epona.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.oplus.epona.Epona;
import com.oplus.utils.Logger;

import java.util.List;

public class PackageUtils {
    public static String getPackageNameByUid(int uid, int callerPid) {
        Context context = Epona.getContext();
        // Without a context there is no package manager to ask, so the empty string signals no
        // answer.
        if (context == null) {
            return "";
        }

        PackageManager pm = context.getPackageManager();
        String[] pkgs = pm.getPackagesForUid(uid);

        // A shared uid maps to several packages; fall back to the caller's process then.
        if (pkgs == null || pkgs.length != 1) {
            return getProcessNameByPid(context, callerPid);
        }

        // Exactly one package means the uid is unambiguous, so it is returned directly.
        return pkgs[0];
    }

    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            return "";
        }

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // An exception while checking one process is logged and the scan moves on to the next. If
        // nothing in the whole list matches, the result is the empty string.
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            try {
                if (processInfo.pid == pid) {
                    return getPackageNameFromProcessInfo(processInfo);
                }
            } catch (Exception e) {
                Logger.d("Epona->PackageUtils", "get processName form running app processes exception %s", e.getMessage());
            }
        }

        return "";
    }

    public static String getPackageNameFromProcessInfo(ActivityManager.RunningAppProcessInfo processInfo) {
        String[] pkgs = processInfo.pkgList;

        // Any entry in the package list takes precedence over the process name.
        if (pkgs != null && pkgs.length != 0) {
            return pkgs[0];
        }

        String processName = processInfo.processName;
        // For example, "com.example.app:remote" becomes "com.example.app". A name without a colon
        // is returned unchanged.
        if (processName.contains(":")) {
            return processName.substring(0, processName.indexOf(":"));
        }

        return processName;
    }
}
