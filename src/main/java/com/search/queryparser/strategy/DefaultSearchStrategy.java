/*
 * Builds an AND-combined query expression for a keyword with no caching and no synonym or
 * filtering steps. tokenize writes the parser name and album-query command into the Bundle, parses
 * with TextParserProxy, and stamps boost and match type on the terms. doStrategy passes those
 * terms and the Bundle's offset to AndAnalyzer and attaches the result, returning null when
 * parsing yields no terms or no expression.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.AndAnalyzer;
import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

public class DefaultSearchStrategy implements ISearchStrategy {
    private static final String TAG = "DefaultSearchStrategy";
    private String filedName;
    private double boost;
    private String textParserName = "Default";
    private String matchType = "precise";
    private IFieldAnalyzer fieldAnalyzer = new AndAnalyzer();
    private String command = "COMMAND_ALBUM_QUERY";

    /**
     * The Double boost is unboxed into a double field, so a null argument throws a
     * NullPointerException.
     */
    public DefaultSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
    }

    @Override
    public TermList doStrategy(String keyword, Bundle searchContext) {
        TermList terms = tokenize(keyword, searchContext);
        // Returns null for a failed or empty parse, logging the keyword at debug level.
        if (terms == null || terms.getTerms().size() == 0) {
            QpLog.d(TAG,
                    String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.",
                            searchContext.get("keyword"), SplitAndIntersectionSearchStrategy.class.getSimpleName()));
            return null;
        }

        // An absent "offset" key reads as 0 through Bundle.getInt.
        int offset = searchContext.getInt("offset");
        String queryExpression = generateExpression(terms, offset);
        if (queryExpression == null) {
            // A null expression despite non-empty terms is logged at error level, with the message
            // wrapped in QpLog.PII.
            QpLog.e(TAG,
                    QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL",
                            searchContext.get("keyword"), SplitAndIntersectionSearchStrategy.class.getSimpleName())));
            return null;
        }
        terms.setExpression(queryExpression);
        return terms;
    }

    @Override
    public String generateExpression(TermList terms, int offset) {
        return fieldAnalyzer.analyse(terms.getTerms(), offset);
    }

    public double getBoost() {
        return boost;
    }

    @Override
    public String getFieldName() {
        return filedName;
    }

    public void setBoost(double boost) {
        this.boost = boost;
    }

    public void setFieldName(String filedName) {
        this.filedName = filedName;
    }

    @Override
    public String toString() {
        String baseString = "field[" + filedName + "]"
                + " textParser[" + textParserName + "]"
                + " fieldAnalyzer[" + fieldAnalyzer + "]}";
        return "strategyInfo {" + baseString;

    }

    @Override
    public TermList tokenize(String keyword, Bundle searchContext) {
        // These keys are written into the caller's Bundle and remain there after the call returns.
        searchContext.putString("textParserName", textParserName);
        searchContext.putString("command", command);
        Bundle result = TextParserProxy.analyze(keyword, searchContext);
        if (result == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", DefaultSearchStrategy.class.getSimpleName()));
            return null;
        }
        TermList terms = DataUtils.parseBundleToList(result);
        DataUtils.applyBoost(terms, this.boost);
        DataUtils.applyMatchType(terms, this.matchType);
        return terms;
    }
}
