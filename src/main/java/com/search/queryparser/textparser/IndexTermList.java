/*
 * Collects index terms by distinct word in first-seen order, counting how often each word is added
 * and keeping a capped list of its positions. A list of TermInfo holds the entries, and a map from
 * word to list index finds an existing entry without a scan. addTerm is the only method here that
 * writes either structure, which keeps the two in step. Readers get entries by index or through
 * the live list itself.
 */
package com.search.queryparser.textparser;

import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * IndexTermList
 */

public class IndexTermList implements Serializable {
    private static final String TAG = "IndexTermList";
    private static final long serialVersionUID = 5861228989319386247L;
    private static final double DEFAULT_IMPORTANCE_DEGREE = 0.1;

    /**
     * Upper bound on the positions stored per term: a position is appended only while the term's
     * list is shorter than this. With a cap of 2, adding "ab" at 0, 5 and 9 gives frequency 3 and
     * positions [0, 5].
     */
    private final int mMaxPositionListLength;
    private final List<TermInfo> terms = new ArrayList<TermInfo>();
    /**
     * Maps each word to its index in terms; because entries are only ever appended, a stored index
     * stays valid.
     */
    private final HashMap<String, Integer> termsMap = new HashMap<String, Integer>();

    public IndexTermList() {
        mMaxPositionListLength = -1;
    }

    public IndexTermList(int maxPositionListLength) {
        mMaxPositionListLength = maxPositionListLength;
    }

    public void addTerm(String word, int pos) {
        addTerm(word, pos, DEFAULT_IMPORTANCE_DEGREE);
    }

    public void addTerm(String word, int pos, double importance) {
        // Null or empty words are dropped without being counted.
        if (TextUtils.isEmpty(word))
            return;

        TermInfo ti = null;
        if (!termsMap.containsKey(word)) {
            ti = new TermInfo();
            TermInfo.setWordOf(ti, word);
            TermInfo.setFreqOf(ti, 1);
            if (ti.positionListLength() < mMaxPositionListLength) {
                ti.addPosition(pos);
            }
            termsMap.put(word, terms.size());
            terms.add(ti);
        } else {
            // A repeated word increments the existing entry's frequency instead of creating
            // another. Any failure in the lookup is logged with the word passed through QpLog.PII,
            // and the call returns normally.
            Integer termIndex = termsMap.get(word);
            try {
                ti = terms.get(termIndex);
                TermInfo.setFreqOf(ti, TermInfo.freqOf(ti) + 1);
                if (ti.positionListLength() < mMaxPositionListLength) {
                    ti.addPosition(pos);
                }
            } catch (Exception e) {
                QpLog.e(TAG, "word[" + QpLog.PII(word) + "] exist, but get from list fail" + ", exception[" + e + "]");
            }
        }
    }

    public TermInfo getTermByID(int id) {
        // Returns null for an id at or past the end.
        if (id < length())
            return terms.get(id);
        return null;
    }

    public List<TermInfo> getTerms() {
        // This is the internal list, so changes the caller makes to it show up in this object.
        return terms;
    }

    public int length() {
        return terms.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("termList {");
        for (TermInfo ti : terms) {
            sb.append(ti.toString());
            sb.append("\n");
        }
        sb.append(" }");
        return sb.toString();
    }

    /***
     * TermInfo
     */
    public static class TermInfo {
        /**
         * Positions in the order they were added, bounded by the owning list's cap.
         */
        private final List<Integer> positionList = new ArrayList<Integer>();
        private String word;
        private int freq;
        /**
         * Not set by IndexTermList.addTerm, so it stays 0.0 unless setWeight is called.
         */
        private double weight;

        public void addPosition(Integer pos) {
            positionList.add(pos);
        }

        public int getFreq() {
            return freq;
        }

        public List<Integer> getPositionList() {
            return positionList;
        }

        public double getWeight() {
            return weight;
        }

        public String getWord() {
            return word;
        }

        public int positionListLength() {
            return positionList.size();
        }

        public void setFreq(int freq) {
            this.freq = freq;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        @Override
        public String toString() {
            return "TermInfo{" +
                    "word='" + word + '\'' +
                    ", freq=" + freq +
                    ", weight=" + weight +
                    ", positionList=" + positionList +
                    '}';
        }

        public static void setWordOf(TermInfo ti, String word) {
            ti.word = word;
        }

        public static void setFreqOf(TermInfo ti, int freq) {
            ti.freq = freq;
        }

        public static int freqOf(TermInfo ti) {
            return ti.freq;
        }
    }
}
