/*
 * Holds one query string together with its analyzed terms and time entity results, as plain
 * mutable state with no validation.
 */
package com.search.queryparser.queryanalyzer;

import java.util.List;

public class AnalyzedQuery {
    private List<AnalyzedTerm> analyzedTerms;
    private String query;
    private List<TimeNerInfo> timeNerInfos;

    public AnalyzedQuery() {
    }

    /**
     * Stores the given lists by reference, and the getters return those same references. Later
     * changes the caller makes to a list therefore show through this object.
     */
    public AnalyzedQuery(String query, List<AnalyzedTerm> analyzedTerms, List<TimeNerInfo> timeNerInfos) {
        this.analyzedTerms = analyzedTerms;
        this.query = query;
        this.timeNerInfos = timeNerInfos;
    }

    public List<AnalyzedTerm> getAnalyzedTerms() {
        return this.analyzedTerms;
    }

    public String getQuery() {
        return this.query;
    }

    public List<TimeNerInfo> getTimeNerInfos() {
        return this.timeNerInfos;
    }

    public void setAnalyzedTerms(List<AnalyzedTerm> analyzedTerms) {
        this.analyzedTerms = analyzedTerms;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setTimeNerInfos(List<TimeNerInfo> timeNerInfos) {
        this.timeNerInfos = timeNerInfos;
    }
}
