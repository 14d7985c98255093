/*
 * Static wrapper around OplusTrack that stores an application context and sends event maps. init
 * must run before report for the statistics path, since PccStatistic.recordFailure reads
 * appContext. report adds fixed entries to the caller's map, looks up the host app's version, and
 * passes everything to OplusTrack.onCommon, turning any exception into false.
 */
package com.oplus.omes.pcc.ssdk.statistic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.oplus.statistics.OplusTrack;

import java.util.HashMap;

public abstract class TrackUploader {
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;

        try {
            // An init failure is only logged, so later reports may fail and return false.
            OplusTrack.init(context);
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }

    }

    public static boolean report(Context context, String event, HashMap<String, String> data) {
        try {
            // The caller's map is changed in place, not copied.
            data.put("", "1.2.0.2.alpha");
            String versionName;
            synchronized (TrackUploader.class) {
                try {
                    // If the package cannot be found, an empty version string is used instead.
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("", e.getMessage());
                    versionName = "";
                }
            }

            data.put("", versionName);
            Gson gson = new Gson();
            gson.toJson(data);

            return OplusTrack.onCommon(context, "", "",
                    event, data);
        } catch (Exception e) {
            Log.e("", e.getMessage());

            return false;
        }
    }
}
