/*
 * Builds an OR search expression for a keyword with the "EnRecentTime" text parser. tokenize puts
 * the parser name and command into the caller's Bundle. It then returns a term list cached by
 * CachedStrategy under the bundle's "fieldName", or analyzes the keyword through TextParserProxy
 * and caches the parsed list. Both paths apply this instance's boost and "precise" match type.
 * doStrategy feeds the terms and the bundle's "offset" to an OrAnalyzer and attaches the
 * expression to the returned list.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

public class EnRecentTimeOrStrategy extends CachedStrategy implements ISearchStrategy {
    private String textParserName = "EnRecentTime";
    private IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    private static final String TAG = "EnRecentTimeOrStrategy";
    private double boost;
    private String filedName;
    private String command = "COMMAND_ALBUM_QUERY";
    private String matchType = "precise";

    /**
     * Unboxing boost throws NullPointerException if the caller passes null.
     */
    public EnRecentTimeOrStrategy(String FiledName, Double boost) {
        super(EnRecentTimeOrStrategy.class.getName());
        filedName = FiledName;
        this.boost = boost;
    }

    @Override
    public TermList doStrategy(String keyword, Bundle data) {
        TermList spList = tokenize(keyword, data);
        // Null is returned when tokenize failed or the term list is empty.
        if (spList == null || spList.getTerms().size() == 0) {
            return null;
        }
        // An absent "offset" is read as 0 by Bundle.getInt.
        String expression = generateExpression(spList, data.getInt("offset"));
        if (expression == null) {
            // The keyword logged here is read from the bundle and wrapped by QpLog.PII.
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL", data.get("keyword"), EnRecentTimeOrStrategy.class.getSimpleName())));
            return null;
        }
        spList.setExpression(expression);
        return spList;
    }

    @Override
    public String generateExpression(TermList termList, int offset) {
        return fieldAnalyzer.analyse(termList.getTerms(), offset);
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
        StringBuilder builder = new StringBuilder();
        builder.append("field[");
        builder.append(this.filedName);
        builder.append("] textParser[");
        builder.append(this.textParserName);
        builder.append("] fieldAnalyzer[");
        builder.append(this.fieldAnalyzer);
        builder.append("]}");
        // Example: field "time" yields "strategyInfo {field[time] textParser[EnRecentTime]
        // fieldAnalyzer[...]}".
        return "strategyInfo {" + builder.toString();
    }

    @Override
    public TermList tokenize(String keyword, Bundle data) {
        data.putString("textParserName", textParserName);
        data.putString("command", command);
        String filedName = data.getString("fieldName");
        // Lookup keys on the bundle's "fieldName", which may differ from this instance's field
        // name.
        TermList termList = getCache(data, filedName);
        if (termList != null) {
            // A cache hit still gets this instance's boost and match type.
            DataUtils.applyBoost(termList, boost);
            DataUtils.applyMatchType(termList, matchType);
            return termList;
        }
        Bundle result = TextParserProxy.analyze(keyword, data);
        if (result == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", EnRecentTimeOrStrategy.class.getSimpleName()));
            return null;
        }
        termList = DataUtils.parseBundleToList(result);
        DataUtils.applyBoost(termList, boost);
        DataUtils.applyMatchType(termList, matchType);
        // Saved after boost and match type are applied.
        saveCache(data, termList);
        return termList;
    }
}
