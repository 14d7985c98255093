/*
 * Carries one parsed query term: its word and original word, field name and id, frequency, boost,
 * weight, match and term types, synonym and rewrite flags, and positions. Positions exist in two
 * forms, raw strings stored by setPosition and integers in positionList; setPositionList parses
 * the first into the second, and getFirstPosition reads the integer list. The object is
 * Serializable, and toString masks the word through QpLog.PII.
 */
package com.search.queryparser.textparser;

import com.search.queryparser.utils.QpLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryTermInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields remain compatible;
     * changing it breaks reading earlier streams.
     */
    private static final long serialVersionUID = 5665226745213800117L;

    /**
     * Sentinel placed in originalTermID by the constructor to mean no original term is linked.
     */
    public static final int NO_ORIGINAL_TERM_ID = -1;
    private String word;
    private String oriTermWord;
    private int freq;
    private String field;

    private int fieldID;
    private double boost;
    private double termWeight;
    private List<String> position;
    private String matchType;
    /**
     * Boxed Boolean, but the constructor sets false and the setter takes a primitive, so
     * getIsSynTerm's unboxing never meets null.
     */
    private Boolean isSynTerm;
    private String mTermType;
    private List<Integer> positionList;
    private boolean isRewriteQuery;
    private int originalTermID;

    public QueryTermInfo() {
        mTermType = "default";
        isSynTerm = false;
        this.isRewriteQuery = false;
        this.originalTermID = NO_ORIGINAL_TERM_ID;
        positionList = new ArrayList<>();
    }

    public void addPosition(Integer pos) {
        this.positionList.add(pos);
    }

    public double getBoost() {
        return boost;
    }

    public String getField() {
        return field;
    }

    public int getFieldID() {
        return fieldID;
    }

    /**
     * Throws IndexOutOfBoundsException when positionList is empty, which it is right after
     * construction.
     */
    public int getFirstPosition() {
        return positionList.get(0);
    }

    public int getFreq() {
        return freq;
    }

    public boolean getIsSynTerm() {
        return isSynTerm;
    }

    /**
     * Returns the internal list itself, so a caller's changes show in this object.
     */
    public List<Integer> getPositionList() {
        return positionList;
    }

    public String getMatchType() {
        return matchType;
    }

    public String getOriWord() {
        return oriTermWord;
    }

    public int getOriginalTermID() {
        return originalTermID;
    }

    public List<String> getPosition() {
        return position;
    }

    public double getTermWeight() {
        return termWeight;
    }

    public boolean isRewriteQuery() {
        return isRewriteQuery;
    }

    /**
     * Appends rather than replaces: with positionList [1] and position ["3","7"] the result is
     * [1,3,7], and a second call adds 3 and 7 again. Needs setPosition first, or the loop hits a
     * null list; a non-numeric string throws NumberFormatException.
     */
    public void setPositionList() {
        for (String pos : position) {
            positionList.add(Integer.parseInt(pos));
        }
    }

    public void setBoost(double boost) {
        this.boost = boost;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldID(int fieldID) {
        this.fieldID = fieldID;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    /**
     * Unlike the other setters, returns this so calls can be chained.
     */
    public QueryTermInfo setIsRewriteQuery(boolean isRewriteQuery) {
        this.isRewriteQuery = isRewriteQuery;
        return this;
    }

    public void setIsSynTerm(boolean isSynTerm) {
        this.isSynTerm = isSynTerm;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public void setOriWord(String oriWord) {
        this.oriTermWord = oriWord;
    }

    public void setOriginalTermID(int originalTermID) {
        this.originalTermID = originalTermID;
    }

    public void setPosition(List<String> position) {
        this.position = position;
    }

    public void setTermWeight(double termWeight) {
        this.termWeight = termWeight;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getmTermType() {
        return mTermType;
    }

    public void setmTermType(String mTermType) {
        this.mTermType = mTermType;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("word[").append(QpLog.PII(word)).append("] ")
         .append("field[").append(field).append("] ")
         .append("freq[").append(freq).append("] ")
         .append("termWeight[").append(termWeight).append("] ")
         .append("isSynTerm [").append(isSynTerm).append("] ")
         .append("mTermType[").append(mTermType).append("] }\n");
        return "QueryTermInfo {" + s;

    }


}
