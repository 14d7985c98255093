/*
 * Builds search terms for one field from the query parser's keyword extractor alone, with no text
 * parser step. doStrategy gets the terms from tokenize and turns them into an expression with an
 * OR field analyzer, then attaches the expression to the list. tokenize lowercases the keyword in
 * the shared Bundle and returns a cached list when there is one. Otherwise it tags each extracted
 * keyword as type key, removes new stop words, applies boost and match type, and caches the list.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.QueryParser;
import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.queryanalyzer.AnalyzedResult;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.utils.ContextUtils;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.GsonUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

public class KeywordSingleStrategy extends CachedStrategy implements ISearchStrategy {
    private static final String TAG = "KeywordSingleStrategy";
    public String filedName;
    /**
     * Only toString reads textParserName; tokenize never passes it to a parser.
     */
    public String textParserName = "Default";
    public double boost;
    public IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    public String command = "COMMAND_ALBUM_QUERY";
    public String matchType = "precise";
    private int mDefaultMaxTop = 10;

    public KeywordSingleStrategy(String term, Double boost) {
        super(KeywordSingleStrategy.class.getName());
        this.filedName = term;
        this.boost = boost;
    }

    /**
     * Scans backwards, so removing index i leaves the indices still to be visited unchanged.
     */
    private void removeNewStopWord(TermList terms) {
        List<TermList.TermInfo> lists = terms.getTerms();
        int i = lists.size() - 1;
        while (i >= 0) {
            TermList.TermInfo term = lists.get(i);
            if (TextUtils.checkIsNewStopWord(term.getWord())) {
                lists.remove(i);
            }

            i--;
        }

    }

    private void updateKeyWordType(TermList terms) {
        if (terms != null && !terms.getTerms().isEmpty()) {
            for (TermList.TermInfo term : terms.getTerms()) {
                term.setmTermType("key");
            }
        }
    }

    public TermList doStrategy(String input, Bundle env) {
        TermList termList = tokenize(input, env);
        // A null or empty list returns null after a debug log, so callers get null when this
        // strategy finds no terms.
        if (termList == null || termList.getTerms().size() == 0) {
            QpLog.d(TAG, String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.", (new Object[]{env.get("keyword"), KeywordSingleStrategy.class.getSimpleName()})));
            return null;
        }
        int offset = env.getInt("offset");
        String expression = this.generateExpression(termList, offset);
        if (expression == null) {
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL", (new Object[]{env.get("keyword"), KeywordSingleStrategy.class.getSimpleName()}))));
            return null;
        } else {
            termList.setExpression(expression);
            return termList;
        }
    }

    public String generateExpression(TermList terms, int offset) {
        return this.fieldAnalyzer.analyse(terms.getTerms(), offset);
    }

    public double getBoost() {
        return this.boost;
    }

    public String getFieldName() {
        return this.filedName;
    }

    public void setBoost(double boost) {
        this.boost = boost;
    }

    public void setFieldName(String filedName) {
        this.filedName = filedName;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("field[").append(this.filedName).append("]").append(" ")
                .append("textParser[").append(this.textParserName).append("]").append(" ")
                .append("fieldAnalyzer[")
                .append(this.fieldAnalyzer)
                .append("]")
                .append("}");
        stringBuilder.insert(0, new StringBuilder().append("strategyInfo")
                .append(" ").append("{"));
        return stringBuilder.toString();
    }

    public TermList tokenize(String query, Bundle env) {
        // keyword must be present in env. The lowercased value replaces it there, so the cache
        // lookup and the extractor both see lowercase text.
        env.putString("keyword", env.getString("keyword").toLowerCase());
        TermList cacheResult = getCache(env, env.getString("fieldName"));
        if (cacheResult != null) {
            // Boost and match type are reapplied, so the returned list carries this instance's
            // current values.
            QpLog.d(TAG, "return data from cache:" + GsonUtils.toJson(cacheResult));
            DataUtils.applyBoost(cacheResult, this.boost);
            DataUtils.applyMatchType(cacheResult, this.matchType);
            return cacheResult;
        }
        TermList termList = new TermList();
        String keyword = env.getString("keyword");
        String fieldName = env.getString("fieldName");
        // Example: an absent topK or a topK of 0 becomes 10, and 7 stays 7.
        int topK = env.getInt("topK", mDefaultMaxTop);
        if (topK <= 0) {
            topK = mDefaultMaxTop;
        }
        AnalyzedResult result = QueryParser.queryKeywordsExtract(keyword, "sdk", ContextUtils.getContext().getPackageName(), topK);
        // If the result or any level inside it is null or empty, termList stays empty instead of
        // failing.
        if (result != null && result.getOriginalAnalyzedQuery() != null && result.getOriginalAnalyzedQuery().getAnalyzedTerms() != null && !result.getOriginalAnalyzedQuery().getAnalyzedTerms().isEmpty()) {
            for (AnalyzedTerm term : result.getOriginalAnalyzedQuery().getAnalyzedTerms()) {
                // Each term gets the Bundle's fieldName rather than filedName, together with the
                // extractor's word, character position and weight.
                termList.addTerm(term.getWord(), term.getCharacterPos(), fieldName, term.getWeight());
            }

        }
        updateKeyWordType(termList);
        removeNewStopWord(termList);
        DataUtils.applyBoost(termList, this.boost);
        DataUtils.applyMatchType(termList, this.matchType);
        // The list is cached even when no keyword was extracted; doStrategy then returns null for
        // it.
        saveCache(env, termList);
        return termList;
    }


}
