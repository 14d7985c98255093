/*
 * Mutable holder for one recognized time expression: its text, optional term list, and year,
 * month, day and hour ranges as (first, second) pairs. The range setters normalize their input,
 * storing null for a missing pair or for out-of-range bounds, so a null field means the unit is
 * unknown. isValid and isTimePeriod then read only these fields.
 */
package com.oplus.oss.server.time;

import android.util.Pair;

import java.util.List;
import java.util.Objects;

/**
 * 功能描述：时间信息类
 */
public class TimeNerInfo {
    private String mEntity;
    private List<String> mEntityTerms;
    private Pair<Integer, Integer> mYearRange;
    private Pair<Integer, Integer> mMonthRange;
    private Pair<Integer, Integer> mDayRange;
    private Pair<Integer, Integer> mHourRange;

    public TimeNerInfo(String entity) {
        mEntity = entity;
    }

    /**
     * @return 天范围
     */
    public Pair<Integer, Integer> getDayRange() {
        return mDayRange;
    }

    public String getEntity() {
        return mEntity;
    }

    public List<String> getEntityTerms() {
        return mEntityTerms;
    }

    /**
     * @return 小时范围
     */
    public Pair<Integer, Integer> getHourRange() {
        return mHourRange;
    }

    /**
     * @return 月范围
     */
    public Pair<Integer, Integer> getMonthRange() {
        return mMonthRange;
    }

    /**
     * @return 年范围
     */
    public Pair<Integer, Integer> getYearRange() {
        return mYearRange;
    }

    /**
     * @return 是否时间段
     */
    public boolean isTimePeriod() {
        if (!isValid()) {
            return false;
        }
        if (mYearRange != null) {
            // Only the coarsest non-null unit decides the result. Example: year (2020,2020) with
            // month (1,3) gives false, because the year is checked first. The hour range is never
            // consulted, so an hour-only info is valid but not a period.
            return !Objects.equals(mYearRange.first, mYearRange.second);
        } else if (mMonthRange != null) {
            return !Objects.equals(mMonthRange.first, mMonthRange.second);
        } else if (mDayRange != null) {
            return !Objects.equals(mDayRange.first, mDayRange.second);
        }
        return false;
    }

    /**
     * @return 是否有效
     */
    public boolean isValid() {
        return mYearRange != null || mMonthRange != null || mDayRange != null || mHourRange != null;
    }

    public void setDayRange(Pair<Integer, Integer> dayRange) {
        // A zero or negative bound discards the whole pair; for example (0,12) is stored as null.
        if (dayRange == null || dayRange.first <= 0 || dayRange.second <= 0) {
            mDayRange = null;
        } else {
            mDayRange = dayRange;
        }
    }

    public void setEntity(String entity) {
        mEntity = entity;
    }

    public void setEntityTerms(List<String> entityTerms) {
        mEntityTerms = entityTerms;
    }

    public void setHourRange(Pair<Integer, Integer> hourRange) {
        // Unlike the other units, hour 0 is accepted, since it is a real hour of the day.
        if (hourRange == null || hourRange.first < 0 || hourRange.second < 0) {
            mHourRange = null;
        } else {
            mHourRange = hourRange;
        }
    }

    public void setMonthRange(Pair<Integer, Integer> monthRange) {
        if (monthRange == null || monthRange.first <= 0 || monthRange.second <= 0) {
            mMonthRange = null;
        } else {
            mMonthRange = monthRange;
        }
    }

    public void setYearRange(Pair<Integer, Integer> yearRange) {
        if (yearRange == null || yearRange.first <= 0 || yearRange.second <= 0) {
            mYearRange = null;
        } else {
            mYearRange = yearRange;
        }
    }

    @Override
    public String toString() {
        return "TimeNerInfo{" + "entity='" + mEntity + '\'' + ", entityTerms=" + mEntityTerms + ", yearRange="
                + mYearRange + ", monthRange=" + mMonthRange + ", dayRange=" + mDayRange + ", hourRange=" + mHourRange
                + '}';
    }
}
