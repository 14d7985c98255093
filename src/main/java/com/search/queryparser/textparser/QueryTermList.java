/*
 * Holds a list of TermList.TermInfo entries reached through a getter and setter, next to
 * string-keyed maps of Integer counts, DASynTermInfo entries and lists of DANerTermInfo.
 */
package com.search.queryparser.textparser;

import com.search.dalib.DANerTermInfo;
import com.search.dalib.DASynTermInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * To write for saving data to query term list.
 */
public class QueryTermList {

    private static final String TAG = "QueryTermList";
    private static final double DEFAULT_IMPORTANCE_DEGREE = 0.0;
    private static final int MAX_POSITION_LIST_LENGTH = 5;
    private String expression;
    private HashMap<String, Integer> termsMap = new HashMap<>();
    private HashMap<String, DASynTermInfo> synMap = new HashMap<>();
    private HashMap<String, List<DANerTermInfo>> nerMap = new HashMap<>();
    private List<QueryTermInfo> queryTermInfos;
    /**
     * Starts as an empty list, so getTerms gives a non-null list until setTerms stores another
     * reference, which is kept as given.
     */
    private List<TermList.TermInfo> terms = new ArrayList<>();

    public List<TermList.TermInfo> getTerms() {
        return terms;
    }

    public void setTerms(final List<TermList.TermInfo> terms) {
        this.terms = terms;
    }
}
