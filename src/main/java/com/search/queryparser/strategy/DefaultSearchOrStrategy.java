/*
 * Builds an OR-combined query expression for a keyword, caching tokenized results through
 * CachedStrategy. On a cache miss, tokenize requests NER information from the parser and merges
 * synonyms in as extra terms. It then removes single-letter and whitespace terms, applies boost
 * and match type, and stores the list in the cache. On a cache hit it only applies boost and match
 * type to the stored list. doStrategy feeds the terms and the Bundle's offset to OrAnalyzer and
 * sets the resulting expression on the list.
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

public class DefaultSearchOrStrategy extends CachedStrategy implements ISearchStrategy {
    private static final String TAG = "DefaultSearchOrStrategy";
    private String filedName;
    private double boost;
    private String textParserName = "Default";
    private String matchType = "precise";
    private IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    private String mCommand = "COMMAND_FILE_SYN_QUERY";

    /**
     * Unboxing the Double boost means that a null argument throws a NullPointerException.
     */
    public DefaultSearchOrStrategy(String filedName, Double boost) {
        super(DefaultSearchOrStrategy.class.getName());
        this.filedName = filedName;
        this.boost = boost;
    }

    /**
     * Adds a synonym only when a query term's word equals the map key and the synonym term differs
     * from its original term. The new term takes the matched term's first position, field and
     * weight, and the key is passed as the last argument.
     */
    private void changeSynToTerms(TermList terms) {
        if (terms.getSynMap() != null) {
            HashMap<String, DASynTermInfo> synMap = terms.getSynMap();
            for (String str : synMap.keySet()) {
                DASynTermInfo synTerm = synMap.get(str);
                QueryTermInfo info = findOri(str, terms);
                if(info != null && !synTerm.getTerm().equals(synTerm.getOriTerm())){
                    // Requires the matched term to have at least one position; get(0) throws on an
                    // empty list.
                    terms.addTerm(synTerm.getTerm(), info.getPositionList().get(0),
                            info.getField(), info.getTermWeight(), false, str);
                }
            }
        }
    }

    /**
     * Returns the first query term whose word equals str exactly, or null when none does.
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
        // Iterating from the end keeps removals from shifting the indexes still to be checked.
        for (int i = termInfos.size() - 1; i >= 0; i--) {
            if (ASCUtil.isSingleLetter(termInfos.get(i).getWord())) {
                termInfos.remove(i);
            }
        }
    }

    private void removeSpaceAndNewLine(TermList terms){
        List<TermList.TermInfo> termInfos = terms.getTerms();
        // Same reverse-index removal pattern as above, applied to space or newline words as judged
        // by ASCUtil.
        for (int i = termInfos.size() - 1; i >= 0; i--) {
            if (ASCUtil.isSpaceOrNewline(termInfos.get(i).getWord())) {
                termInfos.remove(i);
            }
        }
    }

    @Override
    public TermList doStrategy(String keyword, Bundle searchContext) {
        TermList terms = tokenize(keyword, searchContext);
        // An empty or null term list ends processing with null after a debug log.
        if (terms == null || terms.getTerms().size() == 0) {
            QpLog.d(TAG,
                    String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.",
                            searchContext.get("keyword"), DefaultSearchOrStrategy.class.getSimpleName()));
            return null;
        }
        int offset = searchContext.getInt("offset");

        String queryExpression = generateExpression(terms, offset);
        // A null expression from a non-empty list is logged as an error, with the keyword text
        // wrapped in QpLog.PII.
        if (queryExpression == null) {
            QpLog.e(TAG,
                    QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL",
                            searchContext.get("keyword"), DefaultSearchOrStrategy.class.getSimpleName())));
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
        // Of the strategies shown, only this tokenize also sets "needNerInfos" to true before
        // parsing. Like the other keys, it stays in the caller's Bundle after the call.
        searchContext.putBoolean("needNerInfos", true);
        String fileName = searchContext.getString("fieldName");
        // The cache is looked up with the Bundle's "fieldName" value rather than with filedName.
        TermList terms = getCache(searchContext, fileName);
        if (terms != null) {
            QpLog.d(TAG, "return data from cache:" + GsonUtils.toJson(terms));
            // Boost and match type are applied to cached lists in the same way as to fresh ones.
            DataUtils.applyBoost(terms, boost);
            DataUtils.applyMatchType(terms, matchType);
            return terms;
        }

        Bundle result = TextParserProxy.analyze(keyword, searchContext);
        if (result != null) {
            terms = DataUtils.parseBundleToList(result);
            // Synonym expansion runs before filtering, so filtered-out words include any added
            // synonyms that are single letters or whitespace. Caching is the last step.
            changeSynToTerms(terms);
            removeSingleEnChar(terms);
            removeSpaceAndNewLine(terms);
            DataUtils.applyBoost(terms, this.boost);
            DataUtils.applyMatchType(terms, this.matchType);
            saveCache(searchContext, terms);
            return terms;
        } else {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", DefaultSearchOrStrategy.class.getSimpleName()));
            return null;
        }
    }
}
