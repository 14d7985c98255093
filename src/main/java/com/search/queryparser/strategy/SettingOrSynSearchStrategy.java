/*
 * Parses the whole query with the DefaultSyn text parser under the setting-query command and turns
 * the terms into one OR expression. tokenize does no cache lookup and parses on every call.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

/**
 * Whole query tokenize and OR this group
 */
public class SettingOrSynSearchStrategy extends BaseStrategy {
    private static final String TAG = "SettingOrSynSearchStrategy";

    public SettingOrSynSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "DefaultSyn";
        this.command = "COMMAND_SETTING_QUERY";
        fieldAnalyzer = new OrAnalyzer();
    }

    /**
     * Returns null with no log when parsing fails, when it yields no terms, or when the analyzer
     * gives no expression. Otherwise the expression is logged at debug level and attached to the
     * list.
     */
    public TermList doStrategy(String input, Bundle environment) {
        TermList termList = tokenize(input, environment);
        if (termList == null || termList.getTerms().size() == 0) {
            return null;
        }
        int offset = environment.getInt("offset");
        String expression = this.generateExpression(termList, offset);
        if (expression == null) {
            return null;
        } else {
            QpLog.d(TAG, "=================Expression:" + expression);
            termList.setExpression(expression);
            return termList;
        }
    }

    /**
     * Generate expression by fieldAnalyzer
     */
    public String generateExpression(TermList termList, int boostValue) {
        // boostValue receives the offset from doStrategy and is passed straight to the analyzer.
        return this.fieldAnalyzer.analyse(termList.getTerms(), boostValue);
    }

    /**
     * 分词器
     */
    public TermList tokenize(String query, Bundle environment) {
        // Parse text
        environment.putString("textParserName", this.textParserName);
        // Both values go into env for TextParserProxy to read, and they stay there after the call.
        environment.putString("command", this.command);
        Bundle result = TextParserProxy.analyze(query, environment);
        if (result == null) {
            QpLog.e(TAG, String.format("Strategy failed to tokenize!"));
            return null;
        } else {
            TermList termList = DataUtils.parseBundleToList(result);
            DataUtils.applyBoost(termList, this.boost);
            // matchType is inherited from BaseStrategy; this class never sets it.
            DataUtils.applyMatchType(termList, this.matchType);
            return termList;
        }
    }
}
