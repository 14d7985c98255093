/*
 * Holds a start and an end Calendar as a serializable pair, and both default to the current time
 * when the range is created.
 */
package com.search.queryparser.utils;

import java.io.Serializable;
import java.util.Calendar;

public class CalendarRange implements Serializable {
    private Calendar startDate;
    private Calendar endDate;

    public CalendarRange() {
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    /**
     * Stores the given references as they are, without copying them or checking their order, so
     * later changes to either Calendar show through this range.
     */
    public void setDateRange(Calendar start, Calendar end) {
        startDate = start;
        endDate = end;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }
}
