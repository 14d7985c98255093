/*
 * Turns a keyword into a TermList that carries a query expression. tokenize writes the parser name
 * and command into the shared search-context Bundle and sends the keyword to TextParserProxy. It
 * then converts the reply into terms and stamps this strategy's boost and match type on them.
 * doStrategy passes those terms, with an offset read from the same Bundle, to the field analyzer
 * to build the expression. Subclasses configure the behaviour by setting the protected fields, and
 * fieldAnalyzer must be set before doStrategy or generateExpression runs.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;

public class BaseStrategy implements ISearchStrategy {
    private static final String TAG = "BaseStrategy";
    protected String filedName;
    protected double boost = 0.0;
    protected String textParserName = "Default";
    protected String matchType = "precise";
    /**
     * No default is assigned here, and generateExpression dereferences it, so a strategy whose
     * analyzer was never set throws a NullPointerException.
     */
    protected IFieldAnalyzer fieldAnalyzer;
    protected String command = "COMMAND_ALBUM_QUERY";

    @Override
    public TermList doStrategy(String keyword, Bundle searchContext) {
        TermList terms = tokenize(keyword, searchContext);
        // A null list, from a failed parse, or an empty one makes the call return null, so no
        // expression is built for input that yields no terms.
        if (terms == null || terms.getTerms().size() == 0) {
            return null;
        }

        // Bundle.getInt returns 0 when "offset" is absent, so the analyzer then receives offset 0.
        int offset = searchContext.getInt("offset");
        String queryExpression = generateExpression(terms, offset);
        if (queryExpression == null) {
            return null;
        }
        QpLog.d(TAG, "Expression:" + queryExpression);
        terms.setExpression(queryExpression);
        return terms;
    }

    @Override
    public String generateExpression(TermList terms, int offset) {
        return fieldAnalyzer.analyse(terms.getTerms(), offset);
    }

    @Override
    public String getFieldName() {
        return this.filedName;
    }

    public void setFieldAnalyzer(IFieldAnalyzer analyzer) {
        this.fieldAnalyzer = analyzer;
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
        // These puts change the caller's Bundle, so the parser name and command remain in it after
        // this call returns.
        searchContext.putString("textParserName", this.textParserName);
        searchContext.putString("command", this.command);
        Bundle result = TextParserProxy.analyze(keyword, searchContext);
        if (result == null) {
            QpLog.e(TAG, String.format("Strategy failed to tokenize or terms are stop word!"));
            return null;
        }
        TermList terms = DataUtils.parseBundleToList(result);
        DataUtils.applyBoost(terms, this.boost);
        DataUtils.applyMatchType(terms, this.matchType);
        return terms;
    }
}
