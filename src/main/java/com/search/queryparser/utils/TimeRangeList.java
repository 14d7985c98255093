/*
 * Collects the time conditions pulled from a query: calendar ranges, TimeRange date ranges, the
 * operator characters between them, and the pre-processed query terms. It also keeps the query
 * text left after the time words were removed. Callers fill it through the add methods, and
 * consumers read the live lists back. Only the two range lists count toward filter conditions.
 */
package com.search.queryparser.utils;

import com.google.gson.Gson;
import com.search.queryparser.textparser.QueryTermInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeRangeList implements Serializable {
    /**
     * The field given to pre-processed terms when the caller names none.
     */
    private static final String TIME_RANGE_DEFAULT_FILED = "time";
    private ArrayList<Character> operators;
    private ArrayList<QueryTermInfo> preProcessTerms;
    private List<CalendarRange> calendarRangeList;
    private List<TimeRange> dateRangeList;
    private String queryAfterDeleteTime;

    public TimeRangeList() {
        operators = new ArrayList<>();
        preProcessTerms = new ArrayList<>();
        calendarRangeList = new ArrayList<>();
        dateRangeList = new ArrayList<>();
    }

    public void addCalendarDateRange(CalendarRange calendarRange) {
        calendarRangeList.add(calendarRange);
    }

    public void addPreProcessTerm(QueryTermInfo queryTermInfo) {
        preProcessTerms.add(queryTermInfo);
    }

    public void addCalendarDateRange(Calendar startCalendar, Calendar endCalendar) {
        CalendarRange calendarRange = new CalendarRange();
        calendarRange.setDateRange(startCalendar, endCalendar);
        calendarRangeList.add(calendarRange);
    }

    /**
     * Each term is an exact match with a fixed weight of 6.9 and boost 1.0; only the word, field
     * and frequency vary.
     */
    public void addPreProcessTerm(String preProcessTerm, String field, int freq) {
        QueryTermInfo queryTermInfo = new QueryTermInfo();
        queryTermInfo.setWord(preProcessTerm);
        queryTermInfo.setTermWeight(6.9);
        queryTermInfo.setBoost(1.0);
        queryTermInfo.setField(field);
        queryTermInfo.setFreq(freq);
        queryTermInfo.setMatchType("precise");
        preProcessTerms.add(queryTermInfo);
    }

    public void addPreProcessTerm(String preProcessTerm, String field) {
        addPreProcessTerm(preProcessTerm, field, 1);
    }

    /**
     * Chains down to the full form, so addPreProcessTerm("x") adds a term on field "time" with
     * frequency 1.
     */
    public void addPreProcessTerm(String preProcessTerm) {
        addPreProcessTerm(preProcessTerm, TIME_RANGE_DEFAULT_FILED);
    }

    public void addDateRange(TimeRange timeRange) {
        dateRangeList.add(timeRange);
    }

    public void addOperators(Character operator) {
        this.operators.add(operator);
    }

    /**
     * The getters return the internal lists themselves, so changes made through them change this
     * object.
     */
    public List<CalendarRange> getCalendarDateRangeList() {
        return calendarRangeList;
    }

    public List<TimeRange> getDateRangeList() {
        return dateRangeList;
    }

    public ArrayList<Character> getOperators() {
        return operators;
    }

    public ArrayList<QueryTermInfo> getPreProcessTerms() {
        return preProcessTerms;
    }

    public String getQueryAfterDeleteTime() {
        return queryAfterDeleteTime;
    }

    /**
     * Ignores operators and pre-processed terms; a list holding only terms reports no filter
     * conditions.
     */
    public boolean hasFilterConditions() {
        return !calendarRangeList.isEmpty() || !dateRangeList.isEmpty();
    }

    /**
     * Replaces the list outright; passing null makes later adds and hasFilterConditions throw
     * NullPointerException.
     */
    public void setCalendarDateRangeList(List<CalendarRange> calendarRangeList) {
        this.calendarRangeList = calendarRangeList;
    }

    public void setDateRangeList(List<TimeRange> dateRangeList) {
        this.dateRangeList = dateRangeList;
    }

    public void setQueryAfterDeleteTime(String queryAfterDeleteTime) {
        this.queryAfterDeleteTime = queryAfterDeleteTime;
    }

    @Override
    public String toString() {
        // Each list is rendered as JSON through its own Gson instance. The remaining query is
        // quoted as is, so a null value prints as 'null'.
        return "TimeRangeList{operators=" + new Gson().toJson(this.operators) + ", preProcessTerms="
            + new Gson().toJson(this.preProcessTerms) + ", calendarRangeList=" + new Gson().toJson(this.calendarRangeList)
            + ", dateRangeList=" + new Gson().toJson(this.dateRangeList) + ", queryAfterDeleteTime='"
            + this.queryAfterDeleteTime + "'" + "}";
    }
}
