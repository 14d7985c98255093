/*
 * Holds a parsed time span as separate year, month, day and hour ranges, each with a flag telling
 * whether it was set explicitly. Each range setter stores its pair and raises its flag. clear()
 * drops only the flags and keeps the stored ranges. isValid() reports whether any unit was set. A
 * time type, an entity string and an optional Bundle travel along with the ranges.
 */
package com.search.queryparser.utils;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Objects;

public class TimeRange implements Serializable {
    private TimePair yearRange;
    private TimePair monthRange;
    private TimePair dayRange;
    private TimePair hourRange;
    private String timeType;
    private Bundle extra;
    private String entity;
    private boolean yearHasSet;
    private boolean monthHasSet;
    private boolean dayHasSet;
    private boolean hourHasSet;

    /**
     * Year, month and day start at (-1, -1) as an unset marker, while hour starts at the full day
     * 0..23; every flag starts false.
     */
    public TimeRange(){
        timeType = "";
        yearRange = new TimePair(-1,-1);
        monthRange = new TimePair(-1,-1);
        dayRange = new TimePair(-1,-1);
        hourRange = new TimePair(0,23);
        extra = null;
        yearHasSet=false;
        monthHasSet=false;
        dayHasSet=false;
        hourHasSet=false;
    }

    /**
     * 清除属性的setting。仅仅清掉各自的setting状态，不清range
     */
    public void clear() {
        yearHasSet = false;
        monthHasSet = false;
        dayHasSet = false;
        hourHasSet = false;
    }

    public TimePair getDayRange() {
        return dayRange;
    }

    public String getEntity() {
        return entity;
    }

    public Bundle getExtra() {
        return extra;
    }

    public TimePair getHourRange() {
        return hourRange;
    }

    public TimePair getMonthRange() {
        return monthRange;
    }

    public String getTimeType() {
        return timeType;
    }

    public TimePair getYearRange() {
        return yearRange;
    }

    public boolean isDaySet() {
        return dayHasSet;
    }

    public boolean isHourHasSet() {
        return hourHasSet;
    }

    public boolean isMonthSet() {
        return monthHasSet;
    }

    /**
     * Objects.equals compares the boxed values; == would compare identity and could fail for
     * numbers outside the Integer cache. The unset (-1, -1) defaults also compare equal, so a
     * fresh instance counts as the same day.
     */
    public boolean isSameDay() {
        return Objects.equals(getYearRange().first, getYearRange().second)
            && Objects.equals(getMonthRange().first, getMonthRange().second)
            && Objects.equals(getDayRange().first, getDayRange().second);
    }

    /**
     * Depends only on the flags, so after clear() this returns false even though the old ranges
     * remain.
     */
    public boolean isValid() {
        return dayHasSet || monthHasSet || yearHasSet || hourHasSet;
    }

    public boolean isYearSet() {
        return yearHasSet;
    }

    /**
     * Stores the given pair itself, not a copy, so later changes to that pair show through this
     * object.
     */
    public void setDayRange(TimePair dayRange) {
        this.dayHasSet = true;
        this.dayRange = dayRange;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setExtra(Bundle bundle) {
        this.extra = bundle;
    }

    public void setHourRange(TimePair hourRange) {
        this.hourHasSet = true;
        this.hourRange = hourRange;
    }

    /**
     * Writes the same timeType field as setTimeType.
     */
    public void setMatchType(String matchType) {
        timeType = matchType;
    }

    public void setMonthRange(TimePair monthRange) {
        this.monthHasSet = true;
        this.monthRange = monthRange;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public void setYearRange(TimePair yearRange) {
        this.yearHasSet = true;
        this.yearRange = yearRange;
    }

    /**
     * The Integer overloads wrap the bounds in a new TimePair and go through the pair setters, so
     * they also raise the flag.
     */
    public void setDayRange(Integer x, Integer y){
        setDayRange(new TimePair(x, y));
    }

    public void setHourRange(Integer x, Integer y){
        setHourRange(new TimePair(x, y));
    }

    public void setMonthRange(Integer x, Integer y){
        setMonthRange(new TimePair(x, y));
    }

    public void setYearRange(Integer x, Integer y){
        setYearRange(new TimePair(x, y));
    }

}
