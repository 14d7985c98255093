/*
 * Gathers the analysis result for one input: lists of plain, synonym and named-entity terms,
 * warnings, an expression string and a term_list string. Each add method appends one item and
 * first creates its list if it is null, so adding still works after setTerms(null). toString
 * prints every part and walks terms itself through getTermsToString.
 */
package com.search.dalib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NlpResponse {
    List<DATermInfo> terms;
    List<DASynTermInfo> syn_terms;
    List<DANerTermInfo> ner_terms;
    List<DAWarning> mWarnings;
    String expression;
    String term_list;

    /**
     * Creates the three term lists but not mWarnings, which stays null until setWarnings is
     * called.
     */
    public NlpResponse() {
        terms = new ArrayList<DATermInfo>();
        syn_terms = new ArrayList<DASynTermInfo>();
        ner_terms = new ArrayList<DANerTermInfo>();

    }

    public void addTerm(DATermInfo diTerm) {
        if (terms == null)
            terms = new ArrayList<DATermInfo>();
        terms.add(diTerm);
    }

    /**
     * Wraps the values in a new DATermInfo, which also starts with an empty pinyin list.
     */
    public void addTerm(String term, float importance, int pos) {
        if (terms == null)
            terms = new ArrayList<DATermInfo>();
        terms.add(new DATermInfo(term, importance, pos));
    }

    /**
     * Expects terms to be non-null; two terms give terms=[A, B], where A and B are each term's
     * toString.
     */
    private String getTermsToString() {
        StringBuffer termsString = new StringBuffer();
        termsString.append("terms=[");
        for (int i = 0; i < terms.size(); i++) {
            termsString.append(terms.get(i));
            if (i < terms.size() - 1) {
                termsString.append(", ");
            }
        }
        termsString.append("]");
        return termsString.toString();
    }

    public void addNerTerm(DANerTermInfo diNerTerm) {
        if (ner_terms == null)
            ner_terms = new ArrayList<DANerTermInfo>();
        ner_terms.add(diNerTerm);
    }

    public void addSynTerm(DASynTermInfo diSynTerm) {
        if (syn_terms == null)
            syn_terms = new ArrayList<DASynTermInfo>();
        syn_terms.add(diSynTerm);
    }

    public String getExpression() {
        return expression;
    }

    public List<DANerTermInfo> getNerTerms() {
        return ner_terms;
    }

    public List<DASynTermInfo> getSynTerms() {
        return syn_terms;
    }

    public String getTerm_list() {
        return term_list;
    }

    public List<DATermInfo> getTerms() {
        return terms;
    }

    public List<DAWarning> getWarnings() {
        return mWarnings;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setTerm_list(String term_list) {
        this.term_list = term_list;
    }

    public void setTerms(List<DATermInfo> terms) {
        this.terms = terms;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the given array, so later changes to the
     * array show in getWarnings, and add or remove on that list throws
     * UnsupportedOperationException.
     */
    public void setWarnings(DAWarning[] mWarnings) {
        this.mWarnings = Arrays.asList(mWarnings);
    }

    @Override
    public String toString() {
        return "NlpResponse{" +
                "terms=" + getTermsToString() +
                ", syn_terms=" + syn_terms +
                ", ner_terms=" + ner_terms +
                ", mWarnings=" + mWarnings +
                ", expression='" + expression + '\'' +
                ", term_list='" + term_list + '\'' +
                '}';
    }
}
