/*
 * Tracks how many background runs each managed resource may still make in a rolling one-day
 * window, and reports whether the app's main process is out of the foreground. A resource is
 * managed only when its work config has a positive background count. Its usage is kept in scoped
 * preferences under one key as the text "timestamp,usedCount", with the timestamp in epoch
 * seconds. loadQuotaRecord reads or seeds that entry, QuotaRecord.getLeftQuota works out what
 * remains and may reset the window in memory, and persistQuotaUsage or saveQuotaRecord writes it
 * back, so a reset or new count is lost unless one of them is called afterwards.
 */
package com.oplus.oss.bussiness;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.oplus.oss.common.exception.BackgroundException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PowerUtils;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.List;

/**
 * Queries the background running state and keeps the per-resource background quota.
 */
public class BackgroundManager {
    /**
     * Length of the quota window in seconds: 24 * 60 * 60 = 86400, one day.
     */
    private static final int MAX_TIME_SPAN_SECOND = 24 * 60 * 60;
    private static final String TAG = "BackgroundManager";
    private static final String QUOTA_SPLITTER = ",";
    private static final String QUOTA_KEY = "current_quota_usage";

    /**
     * Same lookup as loadQuotaRecord, but turns its null result (failed seed save or unreadable
     * stored value) into a BackgroundException with code 4000; unmanaged resources still fail
     * inside loadQuotaRecord with code 4001.
     */
    public static BackgroundManager.QuotaRecord requireQuotaRecord(String unique) {
        QuotaRecord quota = loadQuotaRecord(unique);
        if (quota == null) {
            String message = "resource[" + unique + "] get quota record fail";
            DmpLog.error(TAG, message);
            throw new BackgroundException(message, 4000);
        }
        return quota;
    }

    /**
     * Returns the stored quota for a resource, seeding a fresh one on first use; maxCount always
     * comes from the current config rather than from storage, so a config change takes effect on
     * the next load.
     */
    public static BackgroundManager.QuotaRecord loadQuotaRecord(String uniqueResource) {
        WorkConfig config = ConfigManager.getInstance().getWorkConfig(uniqueResource);
        DmpLog.debug(TAG, "getQuotaRecord workConfig:" + config);
        if (config != null) {
            int backgroundCount = config.getBackgroundCount();
            if (backgroundCount > 0) {
                // Prefs are scoped by the id ConfigManager maps the unique resource to;
                // saveQuotaRecord applies the same mapping, so a record must carry the unique
                // resource, not the mapped id.
                ScopedPrefs scopedPrefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId(uniqueResource));
                String quotaSpec = scopedPrefs.getString(QUOTA_KEY, null);
                // No stored value yet: start a window now with zero used and persist it, returning
                // null if the write fails so callers never get a record that is not stored.
                if (TextUtils.isEmpty(quotaSpec)) {
                    int timestamp = (int) (System.currentTimeMillis() / 1000);
                    QuotaRecord quotaRecord = new QuotaRecord(uniqueResource, timestamp, 0, backgroundCount);
                    boolean res = BackgroundManager.saveQuotaRecord(quotaRecord);
                    if (res) {
                        return quotaRecord;
                    }
                    return null;
                }
                // Stored text must be exactly two comma-separated ints, e.g. "1000,3" gives
                // timestamp 1000 with 3 used; "1000," splits to one part and is rejected as
                // illegal.
                String[] quotaParams = quotaSpec.split(QUOTA_SPLITTER);
                if (quotaParams != null && quotaParams.length == 2) {
                    try {
                        int timestamp = Integer.parseInt(quotaParams[0]);
                        int usedCount = Integer.parseInt(quotaParams[1]);
                        return new QuotaRecord(uniqueResource, timestamp, usedCount, backgroundCount);
                    } catch (NumberFormatException e) {
                        DmpLog.error(TAG, "quota[" + quotaSpec + "] parse int fail, exception[" + e.toString() + "]");
                        return null;
                    }
                } else {
                    DmpLog.error(TAG, "quota[" + quotaSpec + "] is a illegal format");
                    return null;
                }
            }
        }
        // Reached when there is no config for the resource or its background count is zero or
        // negative.
        String message = "resource[" + uniqueResource + "] not manage by BackgroundManager";
        DmpLog.error(TAG, message);
        throw new BackgroundException(message, 4001);
    }

    /**
     * Returns whether the main process of this app is in the background.
     * While charging it is never treated as being in the background.
     *
     * @return true if no foreground or foreground-service process matches the main process.
     */
    public static boolean isAppInBackground() {
        // Charging counts as not in the background, so callers gating on background state are not
        // held back while plugged in.
        if (PowerUtils.isCharging()) {
            return false;
        }
        ActivityManager manager = (ActivityManager) ContextUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // With no process list from the system the app is reported as not in the background.
        if (processes == null) {
            return false;
        }
        String mainProcName = ContextUtils.getMainProcessName();
        // Only the process named like the main process matters; other processes of the app being
        // in the foreground do not count, and any other importance level leaves the main process
        // treated as background.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            int importance = process.importance;
            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                if (process.processName.equals(mainProcName)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean saveQuotaRecord(QuotaRecord quotaRecord) {
        String resourceId = quotaRecord.getResourceId();
        // Writes the same "timestamp,usedCount" text that loadQuotaRecord parses back.
        String quotaSpec = quotaRecord.getTimestamp() + QUOTA_SPLITTER + quotaRecord.getUsedCount();
        ScopedPrefs scopedPrefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId(resourceId));
        return scopedPrefs.putValue(QUOTA_KEY, quotaSpec);
    }

    /**
     * Clamps usedCount down to maxCount before saving, e.g. max 5 with 7 used stores 5, so a later
     * load never starts above the limit.
     */
    public static boolean persistQuotaUsage(QuotaRecord record) {
        int maxCount = record.getMaxCount();
        int usedCount = record.getUsedCount();
        if (usedCount > maxCount) {
            DmpLog.error(TAG, "update quota used[" + usedCount + "] more than maxCount[" + maxCount
                    + "],this should not happen, but we must persist it anyway.");
            record.setUsedCount(maxCount);
        }
        return saveQuotaRecord(record);
    }

    /**
     * In-memory quota state: resourceId holds the unique resource name and maxCount is fixed,
     * while timestamp and usedCount change as the window moves and runs are spent.
     */
    public static class QuotaRecord {
        public final String resourceId;
        public final int maxCount;
        public int timestamp;
        public int usedCount;

        public QuotaRecord(String resourceId, int timestamp, int usedCount, int maxCount) {
            this.resourceId = resourceId;
            this.timestamp = timestamp;
            this.usedCount = usedCount;
            this.maxCount = maxCount;
        }

        /**
         * Returns how many runs remain and may rewrite timestamp and usedCount in place; nothing
         * is saved here.
         */
        public int getLeftQuota() {
            int now = (int) (System.currentTimeMillis() / 1000);
            // A window start later than now, as after the clock is set back, is pulled to now, so
            // the window restarts instead of lasting longer than a day.
            if (now < timestamp) {
                DmpLog.info(TAG, "get left quota, current timestamp[" + now + "] less than record timestamp[" + timestamp
                        + "], replace with current time.");
                timestamp = now;
            }
            // Strictly more than 86400 seconds since the window start resets it: timestamp 1000
            // and now 87401 give 86401 > 86400, so usedCount becomes 0 and the full maxCount is
            // returned.
            if (now - timestamp > MAX_TIME_SPAN_SECOND) {
                DmpLog.info(TAG, "get left quota, current timestamp[" + now + "] record timestamp[" + timestamp
                        + "], exceed one day so we recalculate the quota.");
                timestamp = now;
                usedCount = 0;
                return maxCount;
            } else if (usedCount <= maxCount) {
                return maxCount - usedCount;
            } else {
                DmpLog.error(TAG, "get left quota, current used[" + usedCount + "] more than max count[" + maxCount + "], this should not happen.");
                return 0;
            }
        }

        public int getMaxCount() {
            return maxCount;
        }

        public String getResourceId() {
            return resourceId;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public int getUsedCount() {
            return usedCount;
        }

        public void setUsedCount(int usedCount) {
            this.usedCount = usedCount;
        }
    }


}
