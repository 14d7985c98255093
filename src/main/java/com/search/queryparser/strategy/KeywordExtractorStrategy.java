/*
 * Builds search terms for one field from two sources: keywords picked by the query parser's
 * keyword extractor, tagged as type key, and the terms the Default text parser yields for the raw
 * query. doStrategy calls tokenize and then hands the term list to the OR-new field analyzer,
 * which turns it into an expression that is attached to the list. tokenize lowercases the keyword
 * in the shared Bundle and checks the strategy cache first. On a miss it merges both sources,
 * drops new stop words, applies boost and match type, and saves the result to the cache.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.QueryParser;
import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.normalizer.OrNewAnalyzer;
import com.search.queryparser.queryanalyzer.AnalyzedResult;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.ContextUtils;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.GsonUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

public class KeywordExtractorStrategy extends CachedStrategy implements ISearchStrategy {
    private static final String TAG = "KeywordExtractorStrategy";
    public String filedName;
    public String textParserName = "Default";
    public double boost;
    public IFieldAnalyzer fieldAnalyzer = new OrNewAnalyzer();
    public String command = "COMMAND_ALBUM_QUERY";
    public String matchType = "precise";
    /**
     * Fallback topK, used when the Bundle has no topK or gives zero or less.
     */
    private int mDefaultMaxTop = 10;

    /**
     * boost is unboxed here, so a null Double throws a NullPointerException.
     */
    public KeywordExtractorStrategy(String term, Double boost) {
        super(KeywordExtractorStrategy.class.getName());
        this.filedName = term;
        this.boost = boost;

    }

    /**
     * Returns whichever list is non-null when only one is, and null when both are. Otherwise it
     * appends every term of lists2 onto lists and returns lists, so the first argument is
     * modified. For example, a null keyword list and a parsed list of three terms yield the parsed
     * list itself.
     */
    private TermList addAllTerm(TermList lists, TermList lists2) {
        if (lists == null && lists2 == null) {
            return null;
        } else if (lists == null && lists2 != null) {
            return lists2;
        } else if (lists != null && lists2 == null) {
            return lists;
        }

        if (lists2 != null && !lists2.getQueryTermInfos().isEmpty()) {
            for (TermList.TermInfo term2 : lists2.getTerms()) {
                lists.addQueryTerm(term2);
            }
        }

        return lists;
    }

    private void removeNewStopWord(TermList terms) {
        List<TermList.TermInfo> lists = terms.getTerms();
        // Walks from the last index down, so removing index i never shifts an entry that is still
        // to be checked; a forward loop would skip the term after each removed one.
        int i = lists.size() - 1;
        while (i >= 0) {
            TermList.TermInfo term = lists.get(i);
            if (TextUtils.checkIsNewStopWord(term.getWord())) {
                lists.remove(i);
            }

            i--;
        }

    }

    /**
     * Runs before the parser terms are merged in, so only the extracted keywords get the key type
     * here.
     */
    private void updateKeyWordType(TermList terms) {
        if (terms != null && !terms.getTerms().isEmpty()) {
            for (TermList.TermInfo term : terms.getTerms()) {
                term.setmTermType("key");
            }
        }
    }

    public TermList doStrategy(String input, Bundle env) {
        TermList termList = tokenize(input, env);
        if (termList == null || termList.getTerms().size() == 0) {
            QpLog.d(TAG, String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.", (new Object[]{env.get("keyword"), KeywordExtractorStrategy.class.getSimpleName()})));
            return null;
        }
        int offset = env.getInt("offset");
        String expression = this.generateExpression(termList, offset);
        if (expression == null) {
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL", (new Object[]{env.get("keyword"), KeywordExtractorStrategy.class.getSimpleName()}))));
            return null;
        } else {
            termList.setExpression(expression);
            return termList;
        }
    }

    public String generateExpression(TermList termList, int offset) {
        return this.fieldAnalyzer.analyse(termList.getTerms(), offset);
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
        // keyword must be present in env, since toLowerCase is called on it directly. The
        // lowercased value replaces the original there, so the cache lookup, the extractor and the
        // caller all see lowercase text.
        env.putString("keyword", env.getString("keyword").toLowerCase());
        TermList cacheResult = getCache(env, env.getString("fieldName"));
        // A cache hit skips extraction and parsing, but this instance's boost and match type are
        // still reapplied to the cached list.
        if (cacheResult != null) {
            QpLog.d(TAG, "return data from cache:" + GsonUtils.toJson(cacheResult));
            DataUtils.applyBoost(cacheResult, this.boost);
            DataUtils.applyMatchType(cacheResult, this.matchType);
            return cacheResult;
        }
        TermList termList = new TermList();
        String keyword = env.getString("keyword");
        String fieldName = env.getString("fieldName");
        // Example: an absent topK gives 10, topK -3 is replaced by 10, and topK 5 stays 5.
        int topK = env.getInt("topK", mDefaultMaxTop);
        if (topK <= 0) {
            topK = mDefaultMaxTop;
        }
        AnalyzedResult result = QueryParser.queryKeywordsExtract(keyword, "sdk", ContextUtils.getContext().getPackageName(), topK);
        if (result != null && result.getOriginalAnalyzedQuery() != null && result.getOriginalAnalyzedQuery().getAnalyzedTerms() != null && !result.getOriginalAnalyzedQuery().getAnalyzedTerms().isEmpty()) {
            for (AnalyzedTerm term : result.getOriginalAnalyzedQuery().getAnalyzedTerms()) {
                termList.addTerm(term.getWord(), term.getCharacterPos(), fieldName, term.getWeight());
            }

        }
        updateKeyWordType(termList);

        // These entries are written only on a cache miss, for TextParserProxy to read, and they
        // stay in env afterwards.
        env.putString("textParserName", this.textParserName);
        env.putString("command", this.command);
        //hide ner
        env.putBoolean("needNerInfos", false);
        Bundle parsedBundle = TextParserProxy.analyze(query, env);
        // If the text parser fails, the keywords already extracted are discarded too and nothing
        // is cached.
        if (parsedBundle == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", (new Object[]{KeywordExtractorStrategy.class.getSimpleName()})));
            return null;
        }
        TermList parsedTerms = DataUtils.parseBundleToList(parsedBundle);
        // Keyword terms stay first, with the parser terms appended after them by addAllTerm.
        termList = addAllTerm(termList, parsedTerms);
        if (termList != null && !termList.getTerms().isEmpty()) {
            removeNewStopWord(termList);
        }
        DataUtils.applyBoost(termList, this.boost);
        DataUtils.applyMatchType(termList, this.matchType);
        // Only a list that got through both stages reaches the cache.
        saveCache(env, termList);
        return termList;
    }
}
