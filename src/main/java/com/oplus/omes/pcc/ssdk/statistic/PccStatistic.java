/*
 * Keeps usage counters and timing statistics in the "pcc_statistic" SharedPreferences and uploads
 * them through TrackUploader at most once per interval. The constructor initializes the uploader,
 * reloads the saved counters and checks for a due report, in that order. Writes go through the
 * executor as SaveIntTask and SaveLongTask or directly through saveMap. Each write also stamps
 * latestSaveTime. After a successful upload, the counters, the funcCost1..12 maps and the dataType
 * map are reset.
 */
package com.oplus.omes.pcc.ssdk.statistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.omes.pcc.ssdk.util.ExecutorHolder;
import com.oplus.omes.pcc.ssdk.util.StringUtil2;

import java.util.HashMap;

public final class PccStatistic {
    public final Context context;
    public final String appId;
    public final String bizRegion;
    /**
     * In-memory copies of the persisted counters, filled by loadCounters. Only failCount is
     * incremented in this class.
     */
    public int recCount;
    public int senseCount;
    public int noneSenseCount;
    public int failCount;
    /**
     * Time of the last successful upload in epoch milliseconds. It is reloaded at start and
     * advanced only after an upload succeeds.
     */
    public long lastReportTime;
    public long latestSaveTime;
    public static PccStatistic instance;

    public PccStatistic(Context context, String appId,  String bizRegion) {
        this.context = context;
        this.appId = appId;
        this.bizRegion = bizRegion;
        // The uploader must hold a context before reportIfNeeded can send anything.
        TrackUploader.init(context);
        this.loadCounters();
        this.reportIfNeeded();
    }

    public static PccStatistic getInstance() {
        return instance;
    }

    public final void reportIfNeeded() {
        long now = System.currentTimeMillis();
        long delta = now - this.lastReportTime;
        // 86400000 ms is 24 hours, so a report is due once more than a day has passed since
        // lastReportTime.
        long interval = 86400000L;
        Log.i("", "delta:" + delta + "ms interval:" + interval + "ms");

        if (delta > interval) {
            HashMap<String, String> data = new HashMap<>();
            data.put("", this.appId);
            data.put("configVersion",
                    String.valueOf(this.context.getSharedPreferences("dmask_config", 0)
                            .getInt("sync_version", 0)));
            data.put("recCount", String.valueOf(this.recCount));
            data.put("senseCount", String.valueOf(this.senseCount));
            data.put("noneSenseCount", String.valueOf(this.noneSenseCount));
            data.put("failCount", String.valueOf(this.failCount));
            HashMap map;
            // Only buckets funcCost1 to funcCost12 are sent, and empty ones are left out of the
            // payload.
            for (int i = 1; i < 13; ++i) {
                map = this.loadMap("funcCost" + i);
                if (!map.isEmpty()) {
                    data.put("funcCost" + i, new Gson().toJson(map));
                }
            }

            data.put("dataType", new Gson().toJson(loadMap("dataType")));

            data.put("lastReportTime", String.valueOf(this.lastReportTime));
            data.put("latestSaveTime", String.valueOf(this.latestSaveTime));
            data.put("bizRegion", this.bizRegion);
            data.put("reportTime", String.valueOf(now));

            // On failure, nothing is reset and lastReportTime stays as it was, so the same totals
            // are retried on the next check.
            if (!TrackUploader.report(this.context, "", data)) {
                Log.e("", "dcs report failed");
                return;
            }

            // The counters are cleared in memory at once, while the persisted copies are cleared
            // through asynchronous tasks.
            this.recCount = 0;
            this.senseCount = 0;
            this.noneSenseCount = 0;
            this.failCount = 0;
            this.saveIntAsync("recCount", this.recCount);
            this.saveIntAsync("senseCount", this.senseCount);
            this.saveIntAsync("noneSenseCount", this.noneSenseCount);
            this.saveIntAsync("failCount", this.failCount);

            for (int j = 1; j < 13; ++j) {
                this.saveMap("funcCost" + j, new HashMap<>());
            }
            this.saveMap("dataType", new HashMap<>());
            // The new report time is set in memory before its asynchronous save, so checks in the
            // same process already see it.
            this.lastReportTime = now;
            ExecutorHolder.getInstance().executor.execute(new SaveLongTask(this, now));
        }
    }

    public final void loadCounters() {
        SharedPreferences p = this.context.getSharedPreferences("pcc_statistic", 0);
        this.recCount = p.getInt("recCount", 0);
        this.senseCount = p.getInt("senseCount", 0);
        this.noneSenseCount = p.getInt("noneSenseCount", 0);
        this.failCount = p.getInt("failCount", 0);
        this.lastReportTime = p.getLong("lastReportTime", 0L);
        // On the first run there is no saved time, so the current time is stored and the first
        // report becomes due a full interval later.
        if (this.lastReportTime == 0L) {
            this.lastReportTime = System.currentTimeMillis();
            ExecutorHolder.getInstance().executor.execute(new SaveLongTask(this, this.lastReportTime));
        }

        this.latestSaveTime = p.getLong("latestSaveTime", 0L);
    }

    public final void saveIntAsync(String key, int value) {
        ExecutorHolder.getInstance().executor.execute(new SaveIntTask(this, key, value));
    }

    /**
     * Static writer used by SaveIntTask. apply() commits to memory at once and writes to disk in
     * the background.
     */
    public static void saveInt(PccStatistic statistic, String key, int value) {
        SharedPreferences sp = statistic.context.getSharedPreferences("pcc_statistic", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.putLong("latestSaveTime", System.currentTimeMillis());
        editor.apply();
    }

    public static void saveLong(PccStatistic statistic, String key, long value) {
        SharedPreferences sp = statistic.context.getSharedPreferences("pcc_statistic", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.putLong("latestSaveTime", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Stores the map as a Gson JSON string under the key, stamping latestSaveTime in the same
     * edit.
     */
    public final void saveMap(String key, HashMap<String,Long> map) {
        String json = new Gson().toJson(map);
        SharedPreferences sp = this.context.getSharedPreferences("pcc_statistic", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, new Gson().toJson(map));
        editor.putLong("latestSaveTime", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * A missing key yields a new empty map, which callers use as "no data since the last reset".
     */
    public final HashMap<String, Long> loadMap(String key) {
        SharedPreferences sp = this.context.getSharedPreferences("pcc_statistic", 0);
        String json = sp.getString(key, null);
        if (json == null) {
            return new HashMap<>();
        }
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<HashMap<String,Long>>() {
        }.getType());
    }

    /**
     * Loads the dataType map, adds the amount to the key's total (starting a new key at the
     * amount), and saves the whole map back.
     */
    public final void addDataTypeCount(String key, int add) {
        HashMap<String, Long> map = this.loadMap("dataType");
        if (!map.containsKey(key)) {
            map.put(key, (long) add);
        } else {
            map.compute(key, (k, v) -> v + add);
        }
        this.saveMap("dataType", map);
    }

    public final void recordFailure(String tag, String msg) {
        ++this.failCount;
        this.saveIntAsync("failCount", this.failCount);
        String msgTrimmed = msg;
        // Messages longer than 200 characters are cut to their first 200 before upload.
        boolean skip = !StringUtil2.isEmpty(msg) && msg.length() > 200;
        if (skip) {
            msgTrimmed = msg.substring(0, 200);
        }

        HashMap<String, String> data = new HashMap<>(4);
        data.put("errMsg", tag);
        data.put("errDetail", msgTrimmed);
        // The report goes through the context captured by TrackUploader.init, and its result is
        // ignored.
        TrackUploader.report(TrackUploader.appContext, "", data);
    }
}
