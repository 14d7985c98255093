/*
 * Builds an OR-combined query expression for a keyword and reuses earlier parse results through
 * the cache methods of CachedStrategy. tokenize first calls getCache with the Bundle's "fieldName"
 * value. On a hit it applies boost and match type and returns the cached list. On a miss it parses
 * with TextParserProxy and adds synonyms from the syn map as extra terms. It then drops
 * single-letter and whitespace terms, applies boost and match type, and saves the result through
 * saveCache. doStrategy passes the terms and the Bundle's offset to OrAnalyzer and attaches the
 * resulting expression.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.dalib.DASynTermInfo;
import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.ASCUtil;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.GsonUtils;
import com.search.queryparser.utils.QpLog;

import java.util.HashMap;
import java.util.List;

public class ChineseTimeStrategy extends CachedStrategy implements ISearchStrategy {
    private static final String TAG = "ChineseTimeStrategy";
    public String filedName;
    public double boost;
    public String textParserName = "Default";
    public String matchType = "precise";
    public IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    public String mCommand = "COMMAND_FILE_SYN_QUERY";

    /**
     * boost arrives as a Double and is unboxed into a double field, so passing null throws a
     * NullPointerException here.
     */
    public ChineseTimeStrategy(String filedName, Double boost) {
        super(ChineseTimeStrategy.class.getName());
        this.filedName = filedName;
        this.boost = boost;
    }

    /**
     * For each key in the syn map, findOri looks up the query term whose word equals the key. The
     * synonym is added as a new term with that term's first position, field and weight, and the
     * key is passed as the last argument. A key is skipped when no query term matches or when the
     * synonym's term equals its original term. For example, if key "photo" matches a query term at
     * position 3 and maps to a differing term "picture", then "picture" is added at position 3.
     */
    private void changeSynToTerms(TermList terms) {
        if (terms.getSynMap() != null) {
            HashMap<String, DASynTermInfo> synMap = terms.getSynMap();
            for (String str : synMap.keySet()) {
                DASynTermInfo synTerm = synMap.get(str);
                QueryTermInfo info = findOri(str, terms);
                if(info != null && !synTerm.getTerm().equals(synTerm.getOriTerm())){
                    // The matched term needs at least one entry in its position list, because
                    // get(0) throws on an empty list.
                    terms.addTerm(synTerm.getTerm(), info.getPositionList().get(0),
                            info.getField(), info.getTermWeight(), false, str);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first query term whose word equals str exactly
     * (case-sensitive), or null when none matches.
     */
    private QueryTermInfo findOri(String str, TermList terms) {
        List<QueryTermInfo> list = terms.getQueryTermInfos();
        for (QueryTermInfo term : list) {
            if (term.getWord().equals(str)) {
                return term;
            }
        }
        return null;
    }

    private void removeSingleEnChar(TermList terms) {
        List<TermList.TermInfo> termInfos = terms.getTerms();
        // The loop walks backwards so that removing index i does not shift indexes not yet
        // visited. For [a, b, cat], i=2 keeps cat, i=1 removes b and i=0 removes a; a forward loop
        // would skip the element after each removal.
        for (int i = termInfos.size() - 1; i >= 0; i--) {
            if (ASCUtil.isSingleLetter(termInfos.get(i).getWord())) {
                termInfos.remove(i);
            }
        }
    }

    private void removeSpaceAndNewLine(TermList terms){
        List<TermList.TermInfo> termInfos = terms.getTerms();
        // Uses the same backward walk as removeSingleEnChar, testing each word with
        // ASCUtil.isSpaceOrNewline.
        for (int i = termInfos.size() - 1; i >= 0; i--) {
            if (ASCUtil.isSpaceOrNewline(termInfos.get(i).getWord())) {
                termInfos.remove(i);
            }
        }
    }

    @Override
    public TermList doStrategy(String keyword, Bundle searchContext) {
        TermList terms = tokenize(keyword, searchContext);
        // A null or empty list ends the call with null and only a debug log; no expression is
        // built.
        if (terms == null || terms.getTerms().size() == 0) {
            QpLog.d(TAG,
                    String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.",
                            searchContext.get("keyword"), ChineseTimeStrategy.class.getSimpleName()));
            return null;
        }
        int offset = searchContext.getInt("offset");
        String queryExpression = generateExpression(terms, offset);
        // This case is logged at error level with the message wrapped in QpLog.PII, because the
        // keyword appears in it.
        if (queryExpression == null) {
            QpLog.e(TAG,
                    QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL",
                            searchContext.get("keyword"), ChineseTimeStrategy.class.getSimpleName())));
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
        searchContext.putString("textParserName", textParserName);
        searchContext.putString("command", mCommand);

        // The cache lookup uses the Bundle's "fieldName" entry, not this strategy's filedName
        // field.
        String fileName = searchContext.getString("fieldName");
        TermList terms = getCache(searchContext, fileName);
        if (terms != null) {
            QpLog.d(TAG, "return data from cache:" + GsonUtils.toJson(terms));
            // Boost and match type are applied on a cache hit just as they are after a fresh
            // parse.
            DataUtils.applyBoost(terms, boost);
            DataUtils.applyMatchType(terms, matchType);
            return terms;
        }

        Bundle result = TextParserProxy.analyze(keyword, searchContext);
        if (result != null) {
            terms = DataUtils.parseBundleToList(result);
            // Synonyms are added before the filters run, so added synonym terms that are single
            // letters or whitespace are removed as well. The list is saved to the cache only after
            // filtering, boosting and setting the match type.
            changeSynToTerms(terms);
            removeSingleEnChar(terms);
            removeSpaceAndNewLine(terms);
            DataUtils.applyBoost(terms, boost);
            DataUtils.applyMatchType(terms, matchType);
            saveCache(searchContext, terms);
            return terms;
        } else {
            // A null parser result returns null without touching the cache.
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", ChineseTimeStrategy.class.getSimpleName()));
            return null;
        }
    }
}
