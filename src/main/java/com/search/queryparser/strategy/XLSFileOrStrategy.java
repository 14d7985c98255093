/*
 * Tokenizes a keyword with the "XLSFile" text parser and builds an OR expression over the
 * resulting terms. It relies on CachedStrategy so repeated keywords skip the parser. It does no
 * time extraction or term filtering, and it writes the parser name and command straight into the
 * caller's bundle.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

public class XLSFileOrStrategy extends CachedStrategy implements ISearchStrategy {
    private static final String TAG = "XLSFileOrStrategy";
    private String mFiledName;
    private String mTextParserName = "XLSFile";
    private IFieldAnalyzer mFieldAnalyzer = new OrAnalyzer();
    private String mCommand = "COMMAND_ALBUM_QUERY";
    private String mMatchType = "precise";
    private double mBoost;

    public XLSFileOrStrategy(String field, Double boost) {
        super(XLSFileOrStrategy.class.getName());
        this.mFiledName = field;
        this.mBoost = boost.doubleValue();
    }

    /**
     * Returns null when there are no terms, without logging, or when the analyzer yields no
     * expression, with a log; otherwise the terms carry the expression.
     */
    @Override
    public TermList doStrategy(String originalKeyword, Bundle parameters) {
        TermList terms = tokenize(originalKeyword, parameters);
        if (terms == null || terms.getTerms().size() == 0) {
            return null;
        }

        String expression = generateExpression(terms, parameters.getInt("offset"));
        if (expression == null) {
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL",
                    parameters.get("keyword"), XLSFileOrStrategy.class.getSimpleName())));
            return null;
        }

        terms.setExpression(expression);
        return terms;
    }

    @Override
    public String generateExpression(TermList list, int offset) {
        return this.mFieldAnalyzer.analyse(list.getTerms(), offset);
    }

    public double getBoost() {
        return this.mBoost;
    }

    @Override
    public String getFieldName() {
        return this.mFiledName;
    }

    public void setBoost(double boost) {
        this.mBoost = boost;
    }

    public void setFieldName(String fieldName) {
        this.mFiledName = fieldName;
    }

    @Override
    public String toString() {
        String attributes = "field[" + this.mFiledName + "] textParser[" + this.mTextParserName + "] fieldAnalyzer[" + this.mFieldAnalyzer + "]}";

        return "strategyInfo {" + attributes;
    }

    @Override
    public TermList tokenize(String originalKeyword, Bundle parameters) {
        // These writes stay in the caller's bundle after return and happen before the cache
        // lookup, so hit and miss paths leave the same settings.
        parameters.putString("textParserName", this.mTextParserName);
        parameters.putString("command", this.mCommand);

        String field = parameters.getString("fieldName");
        // Unlike the time strategy, the keyword is not lowercased before it forms the cache key.
        TermList cacheList = getCache(parameters, field);
        if (cacheList != null) {
            // On a hit, the current mBoost and mMatchType are applied again to the cached list.
            DataUtils.applyBoost(cacheList, this.mBoost);
            DataUtils.applyMatchType(cacheList, this.mMatchType);
            return cacheList;
        }

        Bundle textParserResult = TextParserProxy.analyze(originalKeyword, parameters);
        // A null parser result is logged and nothing is cached, so the next call for this keyword
        // tries the parser again.
        if (textParserResult == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", new Object[]{XLSFileOrStrategy.class.getSimpleName()}));
            return null;
        }
        TermList tokenizeList = DataUtils.parseBundleToList(textParserResult);
        DataUtils.applyBoost(tokenizeList, this.mBoost);
        DataUtils.applyMatchType(tokenizeList, this.mMatchType);

        //保存缓存
        saveCache(parameters, tokenizeList);
        return tokenizeList;
    }
}
