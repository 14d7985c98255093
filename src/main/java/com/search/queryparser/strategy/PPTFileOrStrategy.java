/*
 * Parses the query with the text parser named PPTFile and joins the resulting terms with an OR
 * field analyzer into an expression for one field. tokenize writes the parser name and command
 * into the shared Bundle before the cache lookup. On a hit it returns the cached list with this
 * instance's boost and match type reapplied; on a miss it parses, weights and caches the list.
 * doStrategy returns null when parsing fails, when it yields no terms, or when the analyzer
 * produces no expression.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

public class PPTFileOrStrategy extends CachedStrategy implements ISearchStrategy {
    private static final String TAG = "PPTFileOrStrategy";
    private String mFiledName;
    private String mTextParserName = "PPTFile";
    private double mBoost;
    private IFieldAnalyzer mFieldAnalyzer = new OrAnalyzer();
    private String mCommand = "COMMAND_ALBUM_QUERY";
    private String mMatchType = "precise";

    public PPTFileOrStrategy(String term, Double boost) {
        super(PPTFileOrStrategy.class.getName());
        this.mFiledName = term;
        this.mBoost = boost;

    }

    /**
     * An empty term list returns null without logging; only a null expression is logged.
     */
    public TermList doStrategy(String input, Bundle environment) {
        TermList termList = tokenize(input, environment);
        if (termList == null || termList.getTerms().size() == 0) {
            return null;
        }
        // A missing offset reads as 0.
        int offset = environment.getInt("offset");
        String expression = this.generateExpression(termList, offset);
        if (expression == null) {
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL", (new Object[]{environment.get("keyword"), PPTFileOrStrategy.class.getSimpleName()}))));
            return null;
        } else {
            termList.setExpression(expression);
            return termList;
        }
    }


    public String generateExpression(TermList termList, int offset) {
        return this.mFieldAnalyzer.analyse(termList.getTerms(), offset);
    }

    public double getBoost() {
        return this.mBoost;
    }

    public String getFieldName() {
        return this.mFiledName;
    }

    public void setBoost(double boost) {
        this.mBoost = boost;
    }

    public void setFieldName(String filedName) {
        this.mFiledName = filedName;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("field[").append(this.mFiledName).append("]").append(" ")
                .append("textParser[").append(this.mTextParserName).append("]").append(" ")
                .append("fieldAnalyzer[")
                .append(this.mFieldAnalyzer)
                .append("]")
                .append("}");
        stringBuilder.insert(0, new StringBuilder().append("strategyInfo")
                .append(" ").append("{"));
        return stringBuilder.toString();
    }

    public TermList tokenize(String query, Bundle environment) {
        // These Bundle entries are set before the cache check, so env carries them even when a
        // cached list is returned.
        environment.putString("textParserName", this.mTextParserName);
        environment.putString("command", this.mCommand);
        TermList cacheResult = getCache(environment, environment.getString("fieldName"));
        if (cacheResult != null) {
            DataUtils.applyBoost(cacheResult, this.mBoost);
            DataUtils.applyMatchType(cacheResult, this.mMatchType);
            return cacheResult;
        }
        Bundle result = TextParserProxy.analyze(query, environment);
        // A failed parse is logged and returns null. Nothing is cached for it, so the next call
        // parses again.
        if (result == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", (new Object[]{PPTFileOrStrategy.class.getSimpleName()})));
            return null;
        } else {
            TermList termList = DataUtils.parseBundleToList(result);
            DataUtils.applyBoost(termList, this.mBoost);
            DataUtils.applyMatchType(termList, this.mMatchType);
            // Only successfully parsed lists are cached, after boost and match type have been
            // applied.
            saveCache(environment, termList);
            return termList;
        }
    }

}
