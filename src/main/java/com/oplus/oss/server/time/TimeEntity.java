/*
 * Holds a matched time substring together with either one TimeNerInfo (a single time) or two (the
 * start and end of a period). Which of the two it holds is fixed by the constructor used. The
 * getters check the period flag and the list size and return null on a mismatch. The calendar
 * getters build local Calendar values from the first value of each year, month and day pair, at
 * 00:00:00 for the start and 23:59:59 for the end.
 */
package com.oplus.oss.server.time;

import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 功能描述：时间实体
 */
public class TimeEntity {
    /**
     * These three constants set the end-of-day time used by getEndCalendar.
     */
    private static final int LAST_HOUR_OF_DAY = 23;
    private static final int MAX_MINUTE = 59;
    private static final int MAX_SECOND = 59;
    private static final String TAG = TimeEntity.class.getSimpleName();
    /**
     * True only when the two-info constructor is used; it decides which accessors return data.
     */
    private final boolean mIsTimePeriod;
    /**
     * Index 0 holds the single info or the period start, and index 1 holds the period end.
     */
    private final List<TimeNerInfo> mTimeNerInfos;
    private final String mSubStr;

    /**
     * A null info is still stored, so the list size is 1 either way.
     */
    public TimeEntity(String subStr, TimeNerInfo timeNerInfo) {
        mSubStr = subStr;
        mIsTimePeriod = false;
        mTimeNerInfos = new ArrayList<>();
        mTimeNerInfos.add(timeNerInfo);
    }

    public TimeEntity(String subStr, TimeNerInfo timeStartNerInfo, TimeNerInfo timeEndNerInfo) {
        mSubStr = subStr;
        mIsTimePeriod = true;
        mTimeNerInfos = new ArrayList<>();
        mTimeNerInfos.add(timeStartNerInfo);
        mTimeNerInfos.add(timeEndNerInfo);
    }

    /**
     * Returns null unless this is a period whose end info has year, month and day. Month is
     * reduced by 1 because Calendar months are zero-based. Example: 2021, 3, 15 gives set(2021, 2,
     * 15, 23, 59, 59). Milliseconds keep the current time's value, because set does not change
     * them.
     */
    public Calendar getEndCalendar() {
        DmpLog.debug(TAG, "entry getEndCalendar");
        if (mIsTimePeriod && mTimeNerInfos.size() > 1) {
            TimeNerInfo timeNerInfo = mTimeNerInfos.get(1);
            if (timeNerInfo != null && timeNerInfo.getYearRange() != null && timeNerInfo.getMonthRange() != null
                    && timeNerInfo.getDayRange() != null) {
                DmpLog.debug(TAG, "timeNerInfo:" + timeNerInfo.toString());
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.set(timeNerInfo.getYearRange().first, timeNerInfo.getMonthRange().first - 1,
                        timeNerInfo.getDayRange().first, LAST_HOUR_OF_DAY, MAX_MINUTE, MAX_SECOND);
                return endCalendar;
            }
        }
        DmpLog.debug(TAG, "mIsTimePeriod：" + mIsTimePeriod + "mTimeNerInfos size ：" + mTimeNerInfos.size());
        return null;
    }

    /**
     * @return 时间段结束时间
     */
    public TimeNerInfo getEndTimeNerInfo() {
        DmpLog.debug(TAG, "entry getEndTimeNerInfo");
        if (mIsTimePeriod && mTimeNerInfos.size() > 1) {
            return mTimeNerInfos.get(1);
        }
        DmpLog.debug(TAG, "mIsTimePeriod：" + mIsTimePeriod + "mTimeNerInfos size ：" + mTimeNerInfos.size());
        return null;
    }

    /**
     * Mirrors getEndCalendar, but for index 0 and a time of midnight.
     */
    public Calendar getStartCalendar() {
        DmpLog.debug(TAG, "entry getEndCalendar");
        if (mIsTimePeriod && mTimeNerInfos.size() > 1) {
            TimeNerInfo timeNerInfo = mTimeNerInfos.get(0);
            if (timeNerInfo != null && timeNerInfo.getYearRange() != null && timeNerInfo.getMonthRange() != null
                    && timeNerInfo.getDayRange() != null) {
                DmpLog.debug(TAG, "timeNerInfo:" + timeNerInfo.toString());
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.set(timeNerInfo.getYearRange().first, timeNerInfo.getMonthRange().first - 1,
                        timeNerInfo.getDayRange().first, 0, 0, 0);
                return startCalendar;
            }
        }
        DmpLog.debug(TAG, "mIsTimePeriod：" + mIsTimePeriod + "mTimeNerInfos size ：" + mTimeNerInfos.size());
        return null;
    }

    /**
     * @return 时间段开始时间
     */
    public TimeNerInfo getStartTimeNerInfo() {
        DmpLog.debug(TAG, "entry getStartTimeNerInfo");
        if (mIsTimePeriod && mTimeNerInfos.size() > 1) {
            return mTimeNerInfos.get(0);
        }
        DmpLog.debug(TAG, "mIsTimePeriod：" + mIsTimePeriod + "mTimeNerInfos size ：" + mTimeNerInfos.size());
        return null;
    }

    /**
     * @return 匹配出来的时间字符串
     */
    public String getSubStr() {
        return mSubStr;
    }

    /**
     * 非时间段
     *
     * @return 时间
     */
    public TimeNerInfo getTimeNerInfo() {
        // Only non-period entities return their info here; periods get null.
        DmpLog.debug(TAG, "entry getTimeNerInfo");
        if (!mIsTimePeriod && mTimeNerInfos.size() > 0) {
            return mTimeNerInfos.get(0);
        }
        DmpLog.debug(TAG, "mIsTimePeriod：" + mIsTimePeriod + "mTimeNerInfos size ：" + mTimeNerInfos.size());
        return null;
    }

    /**
     * @return 所有时间信息
     */
    public List<TimeNerInfo> getTimeNerInfos() {
        // Returns the internal list itself, so any change the caller makes alters this entity.
        return mTimeNerInfos;
    }

    /**
     * @return 是否时间段
     */
    public boolean isTimePeriod() {
        return mIsTimePeriod;
    }

    /**
     * Counts only list entries, and null entries count too: a period needs two entries, anything
     * else needs one.
     */
    public boolean isValid() {
        DmpLog.debug(TAG, "entry isValid");
        DmpLog.debug(TAG, "mIsTimePeriod：" + mIsTimePeriod + "mTimeNerInfos size ：" + mTimeNerInfos.size());
        if (mIsTimePeriod) {
            return mTimeNerInfos.size() >= 2;
        }
        return mTimeNerInfos.size() >= 1;
    }

    @Override
    public String toString() {
        return "TimeEntity{" + "mTimeNerInfos=" + mTimeNerInfos + ", mIsTimePeriod=" + mIsTimePeriod + ", mSubStr='"
                + mSubStr + '\'' + '}';
    }
}
