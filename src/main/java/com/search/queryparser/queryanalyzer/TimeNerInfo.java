/*
 * Holds a recognized time entity as separate year, month and day ranges, each a Pair of first and
 * second bounds. The constructors start every range at its widest span, setters narrow or clear
 * individual components, and getStringResult formats whichever ranges are non-null as one
 * "start-end" string.
 */
package com.search.queryparser.queryanalyzer;

import android.util.Pair;

/***
 * 时间的|(年m 月[MM] 日[dd]) - (年m 月[MM] 日[dd])
 */
public class TimeNerInfo {
    private String entity;
    /***
     * 年
     */
    private Pair<Integer, Integer> yearRange;
    /***
     * 月
     */
    private Pair<Integer, Integer> monthRange;
    /**
     * 日
     */
    private Pair<Integer, Integer> dayRange;

    /**
     * The defaults mean an unset component is unrestricted: every int year, months 1 to 12 and
     * days 1 to 31.
     */
    public TimeNerInfo() {
        this.yearRange = new Pair(Integer.MIN_VALUE, Integer.MAX_VALUE);
        this.monthRange = new Pair(1, 12);
        this.dayRange = new Pair(1, 31);
    }

    public TimeNerInfo(String entity) {
        this.yearRange = new Pair(Integer.MIN_VALUE, Integer.MAX_VALUE);
        this.monthRange = new Pair(1, 12);
        this.dayRange = new Pair(1, 31);
        this.entity = entity;
    }

    /**
     * Pads values below 10 to two digits, so 5 becomes "05" while 12 stays "12".
     */
    private String changeInterToNeedString(Integer value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    public Pair<Integer, Integer> getDayRange() {
        return dayRange;
    }

    public String getEntity() {
        return entity;
    }

    public Pair<Integer, Integer> getMonthRange() {
        return monthRange;
    }

    /**
     * Appends the first bounds of the non-null ranges in year, month, day order, then "-", then
     * their second bounds. For year (2020,2020), month (5,5) and the default day range, the result
     * is "20200501-20200531". With year set to null it is "0501-0531". The result is null only
     * when all three ranges are null.
     */
    public String getStringResult() {

        StringBuffer res = new StringBuffer();
        if (this.yearRange != null) {
            res.append(yearRange.first);
            if (this.monthRange != null) {
                res.append(changeInterToNeedString(monthRange.first));
                if (this.dayRange != null) {
                    res.append(changeInterToNeedString(dayRange.first)).append("-")
                            .append(yearRange.second).append(changeInterToNeedString(monthRange.second))
                            .append(changeInterToNeedString(dayRange.second));
                } else {
                    res.append("-").append(yearRange.second).append(changeInterToNeedString(monthRange.second));
                }
            } else {
                res.append("-").append(yearRange.second);
            }
        } else {
            if (this.monthRange != null) {
                res.append(changeInterToNeedString(monthRange.first));
                if (this.dayRange != null) {
                    res.append(changeInterToNeedString(dayRange.first)).append("-")
                            .append(changeInterToNeedString(monthRange.second))
                            .append(changeInterToNeedString(dayRange.second));
                } else {
                    res.append("-").append(changeInterToNeedString(monthRange.second));
                }
            } else {
                if (this.dayRange != null) {
                    res.append(changeInterToNeedString(dayRange.first)).append("-")
                            .append(changeInterToNeedString(dayRange.second));
                } else return null;
            }

        }
        return res.toString();
    }

    public Pair<Integer, Integer> getYearRange() {
        return yearRange;
    }

    /**
     * Instances built by either constructor are valid until setters have set all three ranges to
     * null.
     */
    public boolean isValid() {
        return this.yearRange != null || this.monthRange != null || this.dayRange != null;
    }

    public void setDayRange(Pair<Integer, Integer> dayRange) {
        this.dayRange = dayRange;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setMonthRange(Pair<Integer, Integer> monthRange) {
        this.monthRange = monthRange;
    }

    public void setYearRange(Pair<Integer, Integer> yearRange) {
        this.yearRange = yearRange;
    }
}
