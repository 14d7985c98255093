/*
 * Builds an OR search expression for a keyword with the "EnHoliday" text parser, without any
 * caching. tokenize writes the parser name and command into the caller's Bundle and runs
 * TextParserProxy.analyze on every call. It then converts the result to a term list carrying this
 * instance's boost and "precise" match type. doStrategy passes the terms and the caller's "offset"
 * to an OrAnalyzer and stores the expression on the returned list.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

public class EnHolidayWordOrStrategy implements ISearchStrategy {
    private String textParserName = "EnHoliday";
    private IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    private static final String TAG = "EnHolidayWordOrStrategy";
    private double boost;
    private String filedName;
    private String command = "COMMAND_ALBUM_QUERY";
    private String matchType="precise";

    /**
     * The Double boost is unboxed here, so null throws NullPointerException.
     */
    public EnHolidayWordOrStrategy(String FiledName, Double boost) {
        filedName = FiledName;
        this.boost = boost;
    }

    @Override
    public TermList doStrategy(String keyword, Bundle data) {
        TermList spList = tokenize(keyword, data);
        // Returns null when tokenize failed or found no terms.
        if (spList == null || spList.getTerms().size() == 0) {
            return null;
        }
        // Reads "offset" from the caller's bundle, since tokenize's reassignment of data is local;
        // a missing key gives 0.
        String expression = generateExpression(spList, data.getInt("offset"));
        if (expression == null) {
            QpLog.e(TAG,QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL",data.get("keyword"),EnHolidayWordOrStrategy.class.getSimpleName())));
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
        // Example: field "date" yields "strategyInfo {field[date] textParser[EnHoliday]
        // fieldAnalyzer[...]}".
        return "strategyInfo {" + builder.toString();
    }

    @Override
    public TermList tokenize(String keyword, Bundle data) {
        data.putString("textParserName", textParserName);
        data.putString("command", command);
        // Reassigns only the local parameter; the caller's bundle keeps the keys put above but not
        // the analyze result.
        data = TextParserProxy.analyze(keyword, data);
        if (data == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", EnHolidayWordOrStrategy.class.getSimpleName()));
            return null;
        }
        TermList termList = DataUtils.parseBundleToList(data);
        // Runs on every successful call, since no cached list is consulted.
        DataUtils.applyBoost(termList, boost);
        DataUtils.applyMatchType(termList, matchType);
        return termList;
    }

}
