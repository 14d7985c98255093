/*
 * Holds one work type's creation policy, read from JSON through Gson, and decides whether that
 * work may be created now for a resource. canCreate runs the checks in a fixed order and stops at
 * the first failure, returning that check's numeric code and its measured value, or 0 and "go"
 * when every check passes. Each judge method returns a Pair of a pass flag and a diagnostic
 * string. mDeletedConditions is filled only by validDeletedDocs, so validConfig has to run before
 * canCreate whenever deletedDocs is set. onCreateSuccess stores the creation time that
 * judgeInterval later reads, using the same per-resource prefs key.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.bussiness.WhiteListConfig;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.KtProductUtils;
import com.oplus.oss.common.utils.ParseUtils;
import com.oplus.oss.common.utils.PowerUtils;
import com.oplus.oss.common.utils.SearchQueryPrefs;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.ConfigUtils;
import com.oplus.oss.config.SAUWorkConfig;
import com.oplus.oss.config.SAUWorkConfigManager;
import com.oplus.oss.config.persona.PersonaConfigRepositoryForDmp;
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;
import com.oplus.oss.server.AiSearchRequestHandler;
import com.oplus.oss.util.TravelCollectionUtil;

import java.util.Arrays;
import java.util.List;

public class Create {
    private static final String TAG = "Create";

    public static final String PERCENT_SYMBOL = "%";

    /**
     * Diagnostic string put in the second slot of a result when a check passes with a real
     * comparison, and by canCreate when every check passes.
     */
    public static final String CHECK_CONDITION_RESULT_GO = "go";

    /**
     * Diagnostic string returned when a condition is not configured, so its check passes without
     * measuring anything.
     */
    public static final String CHECK_CONDITION_RESULT_NULL = "null";

    //索引状态，允许执行该任务的索引状态，若没有配置该字段则视为全部允许
    @SerializedName("indexStatus")
    private String mIndexStatus;

    //单位：ms，距离最近一次用户查询的时间上限，取值为0时不生效
    @SerializedName("queryTime")
    private long mQueryTime;

    //单位：ms，本次任务距离上次成功创建该任务的时间下限。取值为0时不生效
    @SerializedName("interval")
    private long mInterval;

    //文档删除的触发条件，格式为 数量|百分比% 或 数量&百分比%
    @SerializedName("deletedDocs")
    private String mDeletedDocs;

    //是否需要重建索引的标识，1-在需要重建时创建，2-在不需要重建时创建
    @SerializedName("needRebuildFlag")
    private int mNeedRebuildFlag;

    //是否校验索引校验标记，若为true则仅在索引校验标记为true时才创建该任务
    @SerializedName("indexCheckFlag")
    private boolean mIndexCheckFlag;

    /**
     * Frequent-call protection. When it is null, judgeDrop reports "not dropped" and no call
     * history is kept.
     */
    @SerializedName("drop")
    private Drop mDrop;

    /**
     * Default creation temperature limit, used when the SAU config gives no per-work value. The
     * current reading has to be strictly below the limit.
     */
    @SerializedName("highTemperatureValue")
    private int mHighTemperature = 37;

    //最低需要满足的电量状态，若不满足则不会创建该任务。取值包括charging|full|high|notLow|extraHigh
    @SerializedName("minPower")
    private String mMinPower;

    //屏幕状态条件，取值on|off|keyGuard|notKeyGuard
    // 分别表示亮屏|灭屏|锁屏|无锁屏，同一条件内取值之间为‘或’的关系，不同条件之间为‘与’的关系，需同时满足
    @SerializedName("screen")
    private List<String> mScreen;

    //转换为去除%的int[]
    private int[] mDeletedConditions;

    /**
     * Looks up the SAU per-work maximum creation temperature. It returns null when no SAU config
     * exists for the name, which makes judgeTemperature fall back to mHighTemperature.
     */
    private Integer getWorkCreateTemperature(String workName) {
        SAUWorkConfig sauWorkConfig = SAUWorkConfigManager.INSTANCE.getSAUWorkConfig(workName);
        if (null == sauWorkConfig) {
            return null;
        }
        return sauWorkConfig.getCreateMaxTemperature();
    }

    /**
     * Super power-save mode fails the check before minPower is even looked at. An empty minPower
     * passes with the "null" marker.
     */
    private Pair<Boolean, String> judgeBattery() {
        boolean isPassed;
        if (PowerUtils.isSuperPowerSaveMode()) {
            return new Pair<>(false, "superPowerMode");
        }
        if (TextUtils.isEmpty(this.mMinPower)) {
            isPassed = true;
            return new Pair<>(isPassed, CHECK_CONDITION_RESULT_NULL);
        }

        // validPower accepts '|'-joined values; the check passes when any listed value holds.
        isPassed = false;
        // Tokens are tried left to right and the first one that holds ends the loop. For example,
        // "charging|high" passes while charging, and otherwise passes only when isHighPower is
        // true. Unknown tokens count as false, but validPower already rejects them.
        for (String power : this.mMinPower.split("\\|")) {
            switch (power) {
                case "charging":
                    isPassed = PowerUtils.isCharging();
                    break;
                case "high":
                    isPassed = PowerUtils.isHighPower();
                    break;
                case "full":
                    isPassed = PowerUtils.isFullPower();
                    break;
                case "notLow":
                    isPassed = !PowerUtils.isLowPower();
                    break;
                case "extraHigh":
                    isPassed = PowerUtils.isExtraHighPower();
                    break;
                default:
                    isPassed = false;
            }
            if (isPassed) {
                break;
            }
        }

        if (!isPassed) {
            // The failing minPower string is added to the event-tracking extra info before the
            // check reports failure.
            BuriedManager.getInstance().addExtraInfo("judgeBattery:" + this.mMinPower);
            return new Pair<>(false, this.mMinPower);
        }
        return new Pair<>(true, this.mMinPower);
    }

    /**
     * Compares the resource's deleted-document counts against the parsed thresholds. The second
     * value returned is always "allCount;invalidCount", except when deletedDocs is not configured.
     */
    private Pair<Boolean, String> judgeDeletedDocs(String resourceName) {
        boolean isPassed;
        if (null == mDeletedDocs) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
        }
        DatabaseManager dbManager = DatabaseManager.getInstance();
        int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
        int allCount = dbManager.getCount(resourceId);
        int invalidCount = dbManager.getCountExcluding(resourceId, false);
        // Once deletedDocs is configured, an empty index or one with no deleted documents fails
        // the check rather than passing, so this work is not created when there is nothing to
        // clean.
        if (allCount == 0 || invalidCount == 0) {
            DmpLog.info(TAG, "No need to create work when no doc or no deleted doc, resource:" + resourceName);
            return new Pair<>(false, allCount + ";" + invalidCount);
        }

        if (mDeletedDocs.contains("|")) {
            // With the "|" form, either threshold is enough. The percentage is cross-multiplied so
            // no division is done. For example, "100|10%" gives [100, 10]; with 500 docs and 60
            // deleted, 60 >= 100 is false but 6000 >= 5000 is true, so the check passes.
            if ((invalidCount >= mDeletedConditions[0] || invalidCount * 100 >= mDeletedConditions[1] * allCount)) {
                isPassed = true;
            } else {
                isPassed = false;
            }
        } else if (mDeletedDocs.contains("&")) {
            // With the "&" form, both thresholds must hold. With "100&10%", the same 500/60 counts
            // fail because 60 is below 100.
            if (invalidCount >= mDeletedConditions[0] && invalidCount * 100 >= mDeletedConditions[1] * allCount) {
                isPassed = true;
            } else {
                isPassed = false;
            }
        } else {
            // A value with neither separator passes. validDeletedDocs only accepts values that
            // contain one of them.
            isPassed = true;
        }

        if (!isPassed) {
            DmpLog.info(TAG, "Deleted docs do not reach the specified threshold" +
                    ", all count:" + allCount + ", invalid count:" + invalidCount +
                    ", min count:" + mDeletedConditions[0] +
                    ", min percent:" + mDeletedConditions[1] +
                    ", resource:" + resourceName);
            return new Pair<>(false, allCount + ";" + invalidCount);
        } else {
            return new Pair<>(true, allCount + ";" + invalidCount);
        }
    }

    /**
     * This check has the inverted sense: true means the call should be dropped, and canCreate
     * fails on true. Without a Drop config nothing is ever dropped.
     */
    private Pair<Boolean, String> judgeDrop(String resourceName, String appId, String workName) {
        if (null == mDrop) {
            return new Pair<>(false, CHECK_CONDITION_RESULT_NULL);
        }

        return mDrop.judgeDrop(resourceName, appId, workName);
    }

    /**
     * When indexCheckFlag is set, the per-resource "keyIndexCheckFlag" pref must be true. A
     * resource that never wrote that pref reads false and fails.
     */
    private Pair<Boolean, String> judgeIndexCheckFlag(String resourceName) {
        boolean isPassed;
        if (!mIndexCheckFlag) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
        }
        int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
        ScopedPrefs scopedPrefs = new ScopedPrefs(resourceId);
        isPassed = scopedPrefs.getBoolean("keyIndexCheckFlag", false);
        return new Pair<>(isPassed, String.valueOf(isPassed));
    }

    /**
     * Passes when the resource's init status matches any listed token: succeed is 0, failed is 1,
     * none is -1. Example: "succeed|none" passes for 0 or -1 and fails for 1. Unknown tokens are
     * ignored.
     */
    private Pair<Boolean, String> judgeIndexStatus(String resourceName) {
        DmpLog.info(TAG, "IndexStatus CHECK: " + mIndexStatus);

        if (TextUtils.isEmpty(mIndexStatus)) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
        }

        String[] status = mIndexStatus.split("\\|");
        int finalStatus = IndexStatusManager.getInstance().getInitStatus(resourceName);
        boolean isPassed = false;

        for (String indexStatus : status) {
            switch (indexStatus) {
                case "succeed":
                    isPassed = 0 == finalStatus;
                    break;
                case "failed":
                    isPassed = 1 == finalStatus;
                    break;
                case "none":
                    isPassed = -1 == finalStatus;
                    break;
                default:
                    break;
            }
            if (isPassed) {
                break;
            }
        }

        if (!isPassed) {
            DmpLog.info(TAG, "IndexStatus[" + finalStatus + "] does not match '" + mIndexStatus +
                    "', drop the " + resourceName + " call request in judgeIndexStatus");
            return new Pair<>(false, String.valueOf(finalStatus));
        }
        return new Pair<>(true, String.valueOf(finalStatus));
    }

    /**
     * Measures the time since this appId/workName pair was last created, using the key that
     * updateInterval writes. If no time was ever stored, prevTime is 0, the interval equals the
     * current epoch millis, and the check passes.
     */
    private Pair<Boolean, String> judgeInterval(String resourceName, String appId, String workName) {
        if (0 != mInterval) {
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            ScopedPrefs scopedPrefs = new ScopedPrefs(resourceId);
            String key = ConfigUtils.getKey(
                    "work_create_interval", appId, workName);
            long prevTime = scopedPrefs.getLong(key, 0);
            long interval = System.currentTimeMillis() - prevTime;
            DmpLog.debug(TAG, "judgeInterval interval:" + interval);

            // Example: mInterval 3600000 with the last creation 600000 ms ago fails with code 4. A
            // negative interval means the stored time is in the future, for example after the
            // clock moved back. That case also fails, but the stored time is reset to now so the
            // window restarts from now instead of blocking until the clock catches up.
            if (interval < mInterval || interval < 0) {
                if (interval < 0) {
                    scopedPrefs.putValue(key, System.currentTimeMillis());
                }
                DmpLog.info(TAG, "The time interval since last method[" + appId +
                        "] and work[" + workName + "] less than limit: " +
                        mInterval + "(ms), drop the " + resourceName +
                        " call request in judgeInterval");
                return new Pair<>(false, String.valueOf(interval));
            }
            return new Pair<>(true, String.valueOf(interval));
        }
        return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
    }

    /**
     * Flag 1 requires that the index needs rebuilding and flag 2 requires that it does not. Any
     * other value, including the default 0, skips the check.
     */
    private Pair<Boolean, String> judgeNeedRebuildFlag(String resourceName) {
        boolean isPassed;
        boolean needRebuild = ConfigUtils.isNeedRebuildIndex(resourceName);

        switch (mNeedRebuildFlag) {
            case 1: //需要重建的时候才能创建
                isPassed = needRebuild;
                break;
            case 2: //不需要重建才创建
                isPassed = !needRebuild;
                break;
            default:
                return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
        }
        return new Pair<>(isPassed, String.valueOf(needRebuild));
    }

    /**
     * Requires that a search query happened within mQueryTime. A resource with no recorded query
     * (0) passes. A last query in the future gives a negative interval and fails. Example: a limit
     * of 86400000 with the last query two days ago fails with code 2.
     */
    private Pair<Boolean, String> judgeQueryTime(String resourceName) {
        boolean isPassed;
        if (0 != mQueryTime) {
            long lastTime = SearchQueryPrefs.getLastSearchQueryTime(resourceName);
            if (0 == lastTime) {
                return new Pair<>(true, String.valueOf(lastTime));
            }
            long interval = System.currentTimeMillis() - lastTime;
            isPassed = interval <= mQueryTime && interval >= 0;
            DmpLog.debug(TAG, "judgeQueryTime interval:" + interval);

            if (!isPassed) {
                DmpLog.info(TAG, "The time interval since last search query exceed the limit: " + mQueryTime +
                        "(ms), drop the " + resourceName + " call request in judgeQueryTime");
                return new Pair<>(false, String.valueOf(interval));
            }
            return new Pair<>(true, String.valueOf(interval));
        }
        return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
    }

    /**
     * Combines one '|'-separated group with OR. An unknown token adds false, and an empty array
     * fails. A failing group is recorded in event-tracking extra info.
     */
    private boolean judgeScreenConditions(String[] conditions) {
        boolean retVal = false;
        for (String condition : conditions) {
            boolean isPassed = false;
            switch (condition) {
                case "on":
                    isPassed = PowerUtils.isScreenOn();
                    break;
                case "off":
                    isPassed = !PowerUtils.isScreenOn();
                    break;
                case "keyGuard":
                    isPassed = PowerUtils.isKeyguardLocked();
                    break;
                case "notKeyGuard":
                    isPassed = !PowerUtils.isKeyguardLocked();
                    break;
                default:
                    break;
            }
            retVal |= isPassed;
        }
        if (!retVal) {
            BuriedManager.getInstance().addExtraInfo("judgeScreenConditions:" + Arrays.toString(conditions));
        }
        return retVal;
    }

    /**
     * List entries are combined with AND and empty entries are skipped. Example: ["on",
     * "notKeyGuard"] passes only when the screen is on and not locked. On failure, the first
     * failing entry is returned.
     */
    private Pair<Boolean, String> judgeScreen() {
        if (null == mScreen) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_NULL);
        }
        for (String s : mScreen) {
            if (!TextUtils.isEmpty(s)) {
                if (!judgeScreenConditions(s.split("\\|"))) {
                    return new Pair<>(false, s);
                }
            }
        }
        return new Pair<>(true, CHECK_CONDITION_RESULT_GO);
    }

    //判断是否触发高温，触发了高温就不能创建索引
    public Pair<Boolean, String> judgeTemperature(String methodName) {
        // The SAU lookup uses the name passed in; canCreate passes its appId here.
        Integer workCreateTemperature = getWorkCreateTemperature(methodName);
        int targetTemperature = workCreateTemperature == null ? mHighTemperature : workCreateTemperature;
        // Whichever limit is chosen is passed through clampTargetTemperature before the
        // comparison.
        targetTemperature = KtProductUtils.clampTargetTemperature(targetTemperature);
        DmpLog.debug(TAG, "method = " + methodName
                + " sauTemperature = " + workCreateTemperature +
                " targetTemperature = " + targetTemperature);
        //判断当前温度是否超过阈值
        int temperature = PowerUtils.getTemperature();
        // The comparison is strict: with a limit of 37, a reading of 37 already fails. The reading
        // is returned for diagnostics.
        return new Pair<>(temperature < targetTemperature, String.valueOf(temperature));
    }


    //方法的调用手机开销检查
    //返回码为0表示可以创建，其它值表示未通过的检查项
    public Pair<Integer, String> canCreate(String resourceName, String appId, String workName) {
        DmpLog.info(TAG, "canCreate canCreate resource : "
                + resourceName + " method : " + appId + " workName: " + workName);

        //方法白名单统一校验
        Pair<Boolean, String> vectorizeSupportedPair = judgeVectorizeSupported(resourceName, appId, workName);
        // Code 1 is shared by the vectorize check, the travel check and the recommend-query
        // precheck. Only the second string tells them apart.
        if (!vectorizeSupportedPair.first) {
            return new Pair<>(1, vectorizeSupportedPair.second);
        }

        Pair<Boolean, String> travelCollectionSupportedPair = judgeTravelCollectionDataSupported(resourceName, appId, workName);
        if (!travelCollectionSupportedPair.first) {
            return new Pair<>(1, travelCollectionSupportedPair.second);
        }

        //推荐Query索引任务、推荐Query生成任务需要额外调用TextExtractor.canCreateWork()进行校验
        if (("textExtractWork".equals(workName) ||
                "queryGeneratedWork".equals(workName)) &&
                !TextExtractor.canCreateWork(resourceName)) {
            return new Pair<>(1, "recommend query preCheck failed");
        }

        // For persona resources that are open, the query-recency and index-status checks are
        // skipped. Every later check still applies.
        boolean isOpen = PersonaConfigRepositoryForDmp.isResourceOpen(resourceName);
        DmpLog.info(TAG, resourceName + " isPersonaResourceOpen : " + isOpen);
        if (!isOpen) {
            //查询时间
            Pair<Boolean, String> pairQueryTime = judgeQueryTime(resourceName);
            if (!pairQueryTime.first) {
                return new Pair<>(2, pairQueryTime.second);
            }

            //索引状态
            Pair<Boolean, String> pairIndexStatus = judgeIndexStatus(resourceName);
            if (!pairIndexStatus.first) {
                return new Pair<>(3, pairIndexStatus.second);
            }
        }

        //间隔时间
        Pair<Boolean, String> pairInterval = judgeInterval(resourceName, appId, workName);
        // judgeInterval can itself write prefs, resetting a future timestamp, even when it fails.
        if (!pairInterval.first) {
            return new Pair<>(4, pairInterval.second);
        }

        //已删除文档
        Pair<Boolean, String> pairDeletedDocs = judgeDeletedDocs(resourceName);
        if (!pairDeletedDocs.first) {
            return new Pair<>(5, pairDeletedDocs.second);
        }

        //是否需要重建
        Pair<Boolean, String> pairNeedRebuildFlag = judgeNeedRebuildFlag(resourceName);
        if (!pairNeedRebuildFlag.first) {
            return new Pair<>(6, pairNeedRebuildFlag.second);
        }

        //索引校验
        Pair<Boolean, String> pairIndexCheckFlag = judgeIndexCheckFlag(resourceName);
        if (!pairIndexCheckFlag.first) {
            return new Pair<>(7, pairIndexCheckFlag.second);
        }

        //是否触发丢弃
        Pair<Boolean, String> pairDrop = judgeDrop(resourceName, appId, workName);
        // judgeDrop records this call's timestamp every time it runs. Because of the check order,
        // calls rejected by earlier checks are never counted, while calls later rejected by
        // temperature, battery or screen still are.
        if (pairDrop.first) {
            return new Pair<>(8, pairDrop.second);
        }

        //是否触发高温，触发了高温就不能创建索引
        Pair<Boolean, String> pairTemperature = judgeTemperature(appId);
        // The temperature limit is looked up by appId, not by workName.
        if (!pairTemperature.first) {
            return new Pair<>(11, pairTemperature.second);
        }

        //电池状态，当配置了最小电量，就根据配置的电量进行判断
        Pair<Boolean, String> pairPower = judgeBattery();
        if (!pairPower.first) {
            return new Pair<>(12, pairPower.second);
        }

        //屏幕状态
        Pair<Boolean, String> pairScreen = judgeScreen();
        if (!pairScreen.first) {
            return new Pair<>(13, pairScreen.second);
        }

        // 0 is the only code that means creation may go ahead.
        return new Pair<>(0, CHECK_CONDITION_RESULT_GO);
    }

    //校验配置是否合法
    public boolean validConfig() {
        // Besides validating, this parses deletedDocs into mDeletedConditions. The &&
        // short-circuits, so later validators are skipped once one fails.
        return validDeletedDocs() && validDrop() && validPower() && validScreen();
    }

    /**
     * Called after the work was actually created. This starts the next interval window that
     * judgeInterval enforces.
     */
    public void onCreateSuccess(String resourceName, String appId, String workName) {
        updateInterval(resourceName, appId, workName);
    }

    /**
     * Does nothing when mInterval is 0, so no timestamp is stored for works without an interval
     * limit.
     */
    private void updateInterval(String resourceName, String methodName, String workName) {
        if (0 != mInterval) {
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            ScopedPrefs scopedPrefs = new ScopedPrefs(resourceId);
            String key = ConfigUtils.getKey(
                    "work_create_interval", methodName, workName);
            scopedPrefs.putValue(key, System.currentTimeMillis());
        }
    }

    private boolean validDrop() {
        // A missing Drop config is valid. A present one must pass its own range checks.
        return null == mDrop || mDrop.validConfig();
    }

    // The format of mDeletedDocs is {count}|{percent}% or {count}&{percent}%, and the maximum percent is 100
    private boolean validDeletedDocs() {
        if (TextUtils.isEmpty(mDeletedDocs)) {
            return true;
        }
        // The count is any run of digits, and the percent is 0 to 99 or exactly 100, followed by
        // '%'. "100|10%" and "5&100%" match; "100|101%" and "100|10" do not.
        if (!mDeletedDocs.matches("[0-9]+[\\|&]([1-9]?[0-9]{1}" + PERCENT_SYMBOL + "|100" +
                PERCENT_SYMBOL + "){1}")) {
            return false;
        }

        String[] deletedConditions = null;
        // After the regex passes, the value holds exactly one separator. Splitting "100|10%" and
        // removing the percent sign gives [100, 10], which judgeDeletedDocs reads as the count and
        // percent thresholds.
        if (mDeletedDocs.contains("|")) {
            deletedConditions = mDeletedDocs.split("\\|");
        } else if (mDeletedDocs.contains("&")) {
            deletedConditions = mDeletedDocs.split("&");
        }
        if (null != deletedConditions) {
            mDeletedConditions = Arrays.stream(deletedConditions).
                    mapToInt(s -> ParseUtils.parseIntAfterRemoving(s, PERCENT_SYMBOL, 0)).toArray();
        }
        return !ParseUtils.isEmptyArray(mDeletedConditions);
    }

    /**
     * Accepts one or more known power tokens joined by '|'. An empty or null value means no
     * requirement. "charging|high" is valid; "charging|" is not.
     */
    private boolean validPower() {
        if (null == mMinPower || TextUtils.isEmpty(mMinPower)) {
            return true;
        }
        return mMinPower.matches("(charging|full|high|notLow|extraHigh)(\\|(charging|full|high|notLow|extraHigh))*");
    }

    /**
     * Every non-empty entry must be a '|'-joined list of known screen tokens. Empty entries are
     * allowed, and judgeScreen skips them.
     */
    private boolean validScreen() {
        boolean ret = true;
        if (null != mScreen) {
            for (String s : mScreen) {
                if (!TextUtils.isEmpty(s)) {
                    ret &= s.matches("(on|off|keyGuard|notKeyGuard)(\\|(on|off|keyGuard|notKeyGuard))*");
                }
            }
        }
        return ret;
    }

    public String getIndexStatus() {
        return mIndexStatus;
    }

    public void setIndexStatus(String indexStatus) {
        mIndexStatus = indexStatus;
    }

    public long getQueryTime() {
        return mQueryTime;
    }

    public void setQueryTime(long queryTime) {
        mQueryTime = queryTime;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public String getDeletedDocs() {
        return mDeletedDocs;
    }

    public void setDeletedDocs(String deletedDocs) {
        mDeletedDocs = deletedDocs;
    }

    public int getNeedRebuildFlag() {
        return mNeedRebuildFlag;
    }

    public void setNeedRebuildFlag(int needRebuildFlag) {
        mNeedRebuildFlag = needRebuildFlag;
    }

    public boolean getIndexCheckFlag() {
        return mIndexCheckFlag;
    }

    public void setIndexCheckFlag(boolean value) {
        mIndexCheckFlag = value;
    }

    public void setDrop(Drop drop) {
        mDrop = drop;
    }

    public Drop getDrop() {
        return mDrop;
    }

    public int getHighTemperature() {
        return mHighTemperature;
    }

    public void setHighTemperature(int highTemperature) {
        mHighTemperature = highTemperature;
    }

    /**
     * The accessor pair is named power, but it reads and writes the field bound to the JSON key
     * "minPower".
     */
    public String getPower() {
        return mMinPower;
    }

    public void setPower(String power) {
        mMinPower = power;
    }

    public List<String> getScreen() {
        return mScreen;
    }

    public void setScreen(List<String> screen) {
        mScreen = screen;
    }

    @Override
    public String toString() {
        return "Create{" +
                "mIndexStatus=" + mIndexStatus +
                ", mQueryTime=" + mQueryTime +
                ", mInterval=" + mInterval +
                ", mDeletedDocs=" + mDeletedDocs +
                ", mNeedRebuildFlag=" + mNeedRebuildFlag +
                ", mIndexCheckFlag=" + mIndexCheckFlag +
                ", mDrop=" + mDrop +
                ", mHighTemperature=" + mHighTemperature +
                ", mMinPower=" + mMinPower +
                ", mScreen=" + mScreen +
                ", mDeletedConditions=" + (null == mDeletedConditions ? "null" : Arrays.toString(mDeletedConditions)) +
                '}';
    }

    /*
     * 校验Travel数据相关业务是否支持使用
     * */
    private Pair<Boolean, String> judgeTravelCollectionDataSupported(String resourceName, String methodName, String workName) {
        // Null resources and resources outside the standard-data whitelist pass. Only whitelisted
        // resources need travel collection to be supported.
        if (null == resourceName || !WhiteListConfig.standardDataAllowedResources.contains(resourceName)) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_GO);
        }

        //判断是否支持
        if (TravelCollectionUtil.isTravelCollectionSupported()) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_GO);
        } else {
            String error = "canCreate false, resource: " + resourceName +
                    " method: " + methodName + ", workName: " + workName +
                    ", travel collection not supported";
            return new Pair<>(false, error);
        }
    }

    /*
     * 校验AI搜索Vectorize相关业务是否支持使用:
     * 1. AI问和AI搜索入口开关是否打开,
     * 2. 协议是否授权.
     * */
    private Pair<Boolean, String> judgeVectorizeSupported(String resourceName, String methodName, String workName) {
        // A null resource passes. Apart from that, only the "vectorizeWork" work is restricted
        // here; all other works pass.
        if (null == resourceName) {
            return new Pair<>(true, CHECK_CONDITION_RESULT_GO);
        }

        //判断向量化计算是否支持
        if ("vectorizeWork".equals(workName)) {
            // A resource in the AI memory whitelist passes without checking AI search
            // availability.
            if (WhiteListConfig.aiMemoryAllowedResources.contains(resourceName) ||
                    AiSearchRequestHandler.availability.isAvailable()) {
                return new Pair<>(true, CHECK_CONDITION_RESULT_GO);
            } else {
                String error = "canCreate false, resource: " + resourceName +
                        " method: " + methodName + ", workName: " + workName +
                        ", AI search app data unregistered or AI search closed or Protocol not authorized";
                DmpLog.info(TAG, error);
                // The detailed reason is only logged. The caller receives a shorter fixed message.
                return new Pair<>(false, "AI Ask Vectorize not supported");
            }
        }

        return new Pair<>(true, CHECK_CONDITION_RESULT_GO);
    }
}
