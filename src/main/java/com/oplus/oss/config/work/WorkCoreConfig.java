/*
 * Holds one work unit's indexing settings as Gson-mapped fields, fills unset values from a second
 * config, then checks them. The caller is expected to merge defaults before validating.
 * mergeDefaultConfig turns unset zeros into the default's values and -1 into the type's maximum.
 * validConfig then requires the counts to be positive and may derive mMaxDbSize from the ratio.
 * init passes initialization on to each non-null Event, and getEvent finds the event that lists a
 * given method name.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Keep
public class WorkCoreConfig {

    private static final String TAG = "WorkCoreConfig";

    // 清空时，如果索引数据源返回为空是否执行清空
    @SerializedName("execClearWhenDataIsEmpty")
    private boolean mExecClearWhenDataIsEmpty = true;

    // 索引时并发数量
    @SerializedName("backgroundCount")
    private int mBackgroundCount;

    // 索引时每批数量
    @SerializedName("limit")
    private int mLimit;

    // 最大db空间占比，为-1时表示不限制
    // 如果该参数为0.0，则配置文件中需要有maxDbSize字段
    @SerializedName("maxDbSizeRatio")
    private double mMaxDbSizeRatio;

    /**
     * Size cap used as-is when positive. When it is zero or below, validConfig computes it from
     * mMaxDbSizeRatio and StorageUtils.getTotalStorageBytes(), so after validConfig returns true
     * it holds a positive value.
     */
    @SerializedName("maxDbSize")
    private long mMaxDbSize;

    // 查询时每批数量
    @SerializedName("queryBatch")
    private int mQueryBatch;

    @SerializedName("initIndexCount")
    private int mInitIndexCount;

    // 重排时每次操作数量
    @SerializedName("rearrangeBatch")
    private int mRearrangeBatch;

    // 重排轮次
    @SerializedName("rearrangeCycles")
    private int mRearrangeCycles;

    // DB操作模式配置，默认auto
    @SerializedName("diffMode")
    private String mDiffMode = "auto";

    // 数据是否可以为空，默认true
    @SerializedName("dataNullable")
    private boolean mDataNullable = true;

    @SerializedName("mediaTypes")
    private List<String> mMediaTypes = new ArrayList<>();

    /**
     * Has no initializer, so it stays null unless the JSON or setEvents supplies it. A null list
     * makes validConfig fail, and init does nothing with it.
     */
    @SerializedName("events")
    private List<Event> mEvents;

    /**
     * 以默认配置填充未配置值
     *
     * @param config default config
     */
    public void mergeDefaultConfig(WorkCoreConfig config) {
        // Same as the two-argument form with isPersonal false, so default events are merged too.
        mergeDefaultConfig(config, false);
    }

    /**
     * 以默认配置填充未配置值
     *
     * @param config     default config
     * @param isPersonal true 时不合并默认配置中的事件
     */
    public void mergeDefaultConfig(WorkCoreConfig config, boolean isPersonal) {
        // Each field keeps its own value unless it is 0. For example, a configured limit of 0 with
        // a default of 50 becomes 50, and a -1 from either side becomes Integer.MAX_VALUE.
        mBackgroundCount = mergeIntValue(mBackgroundCount, config.getBackgroundCount());
        mLimit = mergeIntValue(mLimit, config.getLimit());
        mMaxDbSizeRatio = mergeDoubleValue(mMaxDbSizeRatio, config.getMaxDbSizeRatio());
        mMaxDbSize = mergeLongValue(mMaxDbSize, config.getMaxDbSize());
        mQueryBatch = mergeIntValue(mQueryBatch, config.getQueryBatch());
        mInitIndexCount = mergeIntValue(mInitIndexCount, config.getInitIndexCount());
        mRearrangeBatch = mergeIntValue(mRearrangeBatch, config.getRearrangeBatch());
        mRearrangeCycles = mergeIntValue(mRearrangeCycles, config.getRearrangeCycles());

        // Personal configs stop here and keep only their own events; the scalar fields above are
        // merged either way.
        if (isPersonal) {
            return;
        }
        // Default events are appended only when no current event matches by isSameEvent, so an
        // event this config already declares wins over the default one. Null entries in the
        // defaults are skipped.
        for (Event event : config.getEvents()) {
            if (event == null) {
                continue;
            }
            if (!hasEvent(event)) {
                mEvents.add(event);
            }
        }
    }

    private boolean hasEvent(Event event) {
        for (Event e : mEvents) {
            if (event.isSameEvent(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The 0.0 check runs before the -1 check, so a default of -1 replaces an unset ratio and
     * becomes Double.MAX_VALUE. In validConfig that ratio times any storage total above 1
     * overflows to infinity, and the long cast yields Long.MAX_VALUE.
     */
    private double mergeDoubleValue(double value, double defaultValue) {
        if (value == 0.0D) {
            value = defaultValue;
        }
        if (value == -1) {
            value = Double.MAX_VALUE;
        }
        return value;
    }

    /**
     * 0 is the unset marker, so an explicit 0 in the config cannot survive a merge; it is always
     * replaced by the default.
     */
    private int mergeIntValue(int value, int defaultValue) {
        if (value == 0) {
            value = defaultValue;
        }
        if (value == -1) {
            value = Integer.MAX_VALUE;
        }
        return value;
    }

    private long mergeLongValue(long value, long defaultValue) {
        if (value == 0) {
            value = defaultValue;
        }
        if (value == -1) {
            value = Long.MAX_VALUE;
        }
        return value;
    }

    /**
     * A null list fails. Null entries are ignored, and the first non-null event whose validConfig
     * fails makes the whole list invalid.
     */
    private boolean validEvents() {
        if (mEvents == null) {
            return false;
        }
        for (Event event : mEvents) {
            if (event != null && !event.validConfig()) {
                return false;
            }
        }
        return true;
    }

    private boolean validRearrange() {
        return mRearrangeCycles > 0 && mRearrangeBatch > 0;
    }

    public int getBackgroundCount() {
        return mBackgroundCount;
    }

    public boolean getDataNullable() {
        return mDataNullable;
    }

    public String getDiffMode() {
        return mDiffMode;
    }

    /**
     * Returns the first non-null event, in list order, whose method list contains the name, so if
     * two events declare the same method the earlier one wins. An empty or null name returns null
     * without scanning.
     */
    public Event getEvent(String method) {
        if (!TextUtils.isEmpty(method)) {
            for (Event event : mEvents) {
                if (event != null && event.getMethods().contains(method)) {
                    return event;
                }
            }
        }
        return null;
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    public boolean getExecClearWhenDataIsEmpty() {
        return mExecClearWhenDataIsEmpty;
    }

    public int getInitIndexCount() {
        return mInitIndexCount;
    }

    public int getLimit() {
        return mLimit;
    }

    public long getMaxDbSize() {
        return mMaxDbSize;
    }

    public double getMaxDbSizeRatio() {
        return mMaxDbSizeRatio;
    }

    public List<String> getMediaTypes() {
        return mMediaTypes;
    }

    public int getQueryBatch() {
        return mQueryBatch;
    }

    public int getRearrangeBatch() {
        return mRearrangeBatch;
    }

    public int getRearrangeCycles() {
        return mRearrangeCycles;
    }

    /**
     * 初始化
     *
     * @return 结果
     */
    public boolean init() {
        if (mEvents != null) {
            for (Event event : mEvents) {
                if (event != null) {
                    event.init();
                }
            }
        }
        return true;
    }

    public void setBackgroundCount(int backgroundCount) {
        mBackgroundCount = backgroundCount;
    }

    public void setDataNullable(boolean dataNullable) {
        mDataNullable = dataNullable;
    }

    public void setDiffMode(String diffMode) {
        mDiffMode = diffMode;
    }

    public void setEvents(List<Event> events) {
        this.mEvents = events;
    }

    public void setExecClearWhenDataIsEmpty(boolean execClearWhenDataIsEmpty) {
        this.mExecClearWhenDataIsEmpty = execClearWhenDataIsEmpty;
    }

    public void setInitIndexCount(int initIndexCount) {
        mInitIndexCount = initIndexCount;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setMaxDbSize(long maxDbSize) {
        mMaxDbSize = maxDbSize;
    }

    public void setMaxDbSizeRatio(double maxDbSizeRatio) {
        mMaxDbSizeRatio = maxDbSizeRatio;
    }

    public void setMediaTypes(List<String> mMediaTypes) {
        this.mMediaTypes = mMediaTypes;
    }

    public void setQueryBatch(int queryBatch) {
        mQueryBatch = queryBatch;
    }

    public void setRearrangeBatch(int rearrangeBatch) {
        mRearrangeBatch = rearrangeBatch;
    }

    public void setRearrangeCycles(int rearrangeCycles) {
        mRearrangeCycles = rearrangeCycles;
    }

    @Override
    public String toString() {
        return "WorkConfig{" +
                "mBackgroundCount=" + mBackgroundCount +
                ", mLimit=" + mLimit +
                ", mMaxDbSizeRatio=" + mMaxDbSizeRatio +
                ", mQueryBatch=" + mQueryBatch +
                ", mInitIndexCount=" + mInitIndexCount +
                ", mRearrangeBatch=" + mRearrangeBatch +
                ", mRearrangeCycles=" + mRearrangeCycles +
                ", mEvents=" + (mEvents == null ? "null" : Arrays.toString(mEvents.toArray())) +
                ", mExecClearWhenDataIsEmpty=" + mExecClearWhenDataIsEmpty +
                ", mDiffMode=" + mDiffMode +
                ", mDataNullable=" + mDataNullable +
                ", mMediaTypes=" + mMediaTypes +
                '}';
    }

    /**
     * Has a side effect: a size of zero or below is overwritten with the storage total times
     * mMaxDbSizeRatio. For example, 100,000,000,000 times 0.05 gives 5,000,000,000. A result still
     * at or below zero is logged and fails.
     */
    public boolean validConfig() {
        if (mMaxDbSize <= 0) {
            mMaxDbSize = (long) (StorageUtils.getTotalStorageBytes() * mMaxDbSizeRatio);
        }
        if (mMaxDbSize <= 0) {
            DmpLog.error(TAG, String.format("validConfig mMaxDbSize:%s, mMaxDbSizeRatio:%s", mMaxDbSize, mMaxDbSizeRatio));
            return false;
        }
        // All four counts and both rearrange values must be positive after merging, and every
        // non-null event must pass its own check.
        return mBackgroundCount > 0 && mLimit > 0 && mQueryBatch > 0 && mInitIndexCount > 0 &&
                validRearrange() && validEvents();
    }

}
