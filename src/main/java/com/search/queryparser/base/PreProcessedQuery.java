/*
 * Carries one query through preprocessing: the original text, the text produced by pattern
 * matching, and three flags for a pattern hit and for black- or white-list membership. Each flag
 * and the matched text have both a void setter and a with-method that returns this for chaining,
 * and both write the same field.
 */
package com.search.queryparser.base;

import java.io.Serializable;

public class PreProcessedQuery implements Serializable {

    private String mPatternMatchedQuery;

    /**
     * All three flags start false and both strings start null; the one-argument constructor sets
     * only the original query.
     */
    private boolean isHitPatternMatch;
    private boolean isInBlackList;
    private boolean isInWhiteList;

    private String mOriginalQuery;

    public PreProcessedQuery() {
        // do nothing
    }

    public PreProcessedQuery(String originalQuery) {
        mOriginalQuery = originalQuery;
    }

    public String getOriginalQuery() {
        return mOriginalQuery;
    }

    public String getPatternMatchedQuery() {
        return mPatternMatchedQuery;
    }

    public boolean isHitPatternMatch() {
        return isHitPatternMatch;
    }

    public boolean isInBlackList() {
        return isInBlackList;
    }

    public boolean isInWhiteList() {
        return isInWhiteList;
    }

    public void setHitPatternMatch(boolean hitPatternMatch) {
        isHitPatternMatch = hitPatternMatch;
    }

    public void setInBlackList(boolean inBlackList) {
        isInBlackList = inBlackList;
    }

    public void setInWhiteList(boolean whiteList) {
        isInWhiteList = whiteList;
    }

    public void setOriginalQuery(String originalQuery) {
        this.mOriginalQuery = originalQuery;
    }

    public void setPatternMatchedQuery(String patternMatchedQuery) {
        mPatternMatchedQuery = patternMatchedQuery;
    }

    /**
     * For example new PreProcessedQuery(q).withHitPatternMatcher(true).withPatternMatchedQuery(m)
     * builds the object in one expression; the original query has no with-method, only
     * setOriginalQuery.
     */
    public PreProcessedQuery withHitPatternMatcher(boolean hitPatternMatch) {
        isHitPatternMatch = hitPatternMatch;
        return this;
    }

    public PreProcessedQuery withInBlackList(boolean inBlackList) {
        isInBlackList = inBlackList;
        return this;
    }

    public PreProcessedQuery withIsInWhiteList(boolean whiteList) {
        isInWhiteList = whiteList;
        return this;
    }

    public PreProcessedQuery withPatternMatchedQuery(String patternMatchedQuery) {
        mPatternMatchedQuery = patternMatchedQuery;
        return this;
    }

}
