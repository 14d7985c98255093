/*
 * Turns a search keyword into a term list in two passes. First TimeRuleManager pulls out date and
 * time spans, then TextParserProxy tokenizes what is left, and the two sets of terms are merged.
 * Each time span becomes a "date" term and is overwritten with spaces in a copied bundle's
 * keyword, so the parser gets the leftover words. The caller's bundle keeps the full lowercased
 * keyword, which serves as the cache key. After merging, stop words, single letters and
 * whitespace-only terms are dropped, boost and match type are applied, and the result is cached
 * before doStrategy builds the expression.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.dalib.DASynTermInfo;
import com.search.queryparser.fieldAnalyzer.IFieldAnalyzer;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.time.ParseTimeInfo;
import com.search.queryparser.time.TimeRuleManager;
import com.search.queryparser.utils.ASCUtil;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.GsonUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.HashMap;
import java.util.List;

public class TimeExtraStopWordsStrategy extends CachedStrategy implements ISearchStrategy {

    private static final String TAG = "TimeExtraStopWordsStrategy";
    public String filedName;
    public String textParserName = "Default";
    public IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    /**
     * Passed to the text parser only through the copied bundle, never the caller's.
     */
    public String command = "COMMAND_SELF_ALBUM_QUERY";
    public String matchType = "precise";
    public double boost;
    /**
     * Its results carry inclusive start and end indexes into the keyword, which is why callers add
     * one to the end index.
     */
    public TimeRuleManager ruleManager = new TimeRuleManager();

    public TimeExtraStopWordsStrategy(String filedName, Double boost) {
        super(TimeExtraStopWordsStrategy.class.getName());
        this.filedName = filedName;
        this.boost = boost.doubleValue();
    }

    /**
     * Merges in place and returns one. When either side is null the other is returned as is, and
     * both null gives null. When another has no query term infos, one comes back unchanged.
     */
    private TermList addAllTerm(TermList one, TermList another) {
        if (one == null && another == null) {
            return null;
        } else if (one == null && another != null) {
            return another;
        } else if (one != null && another == null) {
            return one;
        }

        if (another == null || another.getQueryTermInfos().isEmpty()) {
            return one;
        }

        for (TermList.TermInfo term : another.getTerms()) {
            one.addQueryTerm(term);
        }

        return one;
    }

    /**
     * Scans both synMap and the list-valued extraSynMap. A term is added for each synonym whose
     * replacement differs from its original term and whose key word matches a query term info. The
     * new term reuses that term info's first position, field and weight, and gets the key word as
     * its last argument. Terms are appended to the same list the synonyms come from.
     */
    private void changeSynToTerms(TermList list) {
        if (list.getSynMap() != null) {
            HashMap<String, DASynTermInfo> synMap = list.getSynMap();
            for (String word : synMap.keySet()) {
                DASynTermInfo modifySynTermInfo = synMap.get(word);
                QueryTermInfo oriTermInfo = findOri(word, list);
                if (oriTermInfo != null && !modifySynTermInfo.getTerm().equals(modifySynTermInfo.getOriTerm())) {
                    list.addTerm(modifySynTermInfo.getTerm(),
                            oriTermInfo.getPositionList().get(0), oriTermInfo.getField(), oriTermInfo.getTermWeight(),
                            false, word);
                }

            }

        }
        if (list.extraSynMap != null && !list.extraSynMap.isEmpty()) {
            HashMap<String, List<DASynTermInfo>> synMaps = list.extraSynMap;
            for (String word : synMaps.keySet()) {
                List<DASynTermInfo> synMapList = synMaps.get(word);
                QueryTermInfo oriTermInfo = findOri(word, list);
                for (DASynTermInfo modifySyn : synMapList) {
                    if (oriTermInfo != null && !modifySyn.getTerm().equals(modifySyn.getOriTerm())) {
                        list.addTerm(modifySyn.getTerm(),
                                oriTermInfo.getPositionList().get(0), oriTermInfo.getField(), oriTermInfo.getTermWeight(),
                                false, word);
                    }

                }
            }
        }

    }

    /**
     * Linear scan that returns the first query term info whose word equals the given word, or
     * null; later duplicates are never reached.
     */
    private QueryTermInfo findOri(String word, TermList list) {
        List<QueryTermInfo> queryTermInfoList = list.getQueryTermInfos();
        for (QueryTermInfo ori : queryTermInfoList) {
            if (ori.getWord().equals(word)) {
                return ori;
            }
        }
        return null;
    }

    /**
     * Always returns a non-null list, empty when nothing matched. Each time term gets the fixed
     * weight 6.6 and type "date", and its span is blanked in the given bundle's keyword.
     */
    private TermList productTermListFromTime(List<ParseTimeInfo> list, Bundle parameters, String fieldName) {
        String keyword = parameters.getString("keyword");
        TermList timeTermList = new TermList();
        if (list == null || list.isEmpty()) {
            return timeTermList;
        }
        for (ParseTimeInfo info : list) {
            // The end index is inclusive: a span 2..5 in "ab2024cd" extracts "2024".
            String word = keyword.substring(info.getStartIdx(), info.getEndIdx() + 1);
            TermList.TermInfo newTermInfo = timeTermList.addAndGetTerm(word, info.getStartIdx(), fieldName, 6.6);
            if (newTermInfo != null) {
                newTermInfo.setmTermType("date");
            }
            // Spaces instead of deletion keep the keyword's length, so later time infos' indexes
            // still point at the same characters.
            keyword = replaceBetween(keyword, info.getStartIdx(), info.getEndIdx() + 1);
            // tokenize passes its copied bundle here, so the blanked keyword never reaches the
            // caller's bundle.
            parameters.putString("keyword", keyword);
        }
        return timeTermList;
    }

    private void removeNewStopWord(TermList list) {
        if (list == null || list.getTerms().isEmpty()) {
            return;
        }
        List<TermList.TermInfo> terms = list.getTerms();
        // Walking backwards lets remove(i) run without shifting items that are still to be
        // checked; the two methods below do the same.
        for (int i = terms.size() - 1; i >= 0; i--) {
            if (TextUtils.checkIsNewStopWord(terms.get(i).getWord())) {
                terms.remove(i);
            }
        }
    }

    private void removeSingleEnChar(TermList list) {
        if (list == null || list.getTerms().isEmpty()) {
            return;
        }

        List<TermList.TermInfo> terms = list.getTerms();
        for (int i = terms.size() - 1; i >= 0; i--) {
            if (ASCUtil.isSingleLetter(terms.get(i).getWord())) {
                terms.remove(i);
            }
        }
    }

    private void removeSpaceAndNewLine(TermList list) {
        if (list == null || list.getTerms().isEmpty()) {
            return;
        }

        List<TermList.TermInfo> terms = list.getTerms();
        for (int i = terms.size() - 1; i >= 0; i--) {
            if (ASCUtil.isSpaceOrNewline(terms.get(i).getWord())) {
                terms.remove(i);
            }
        }
    }

    /**
     * Replaces the characters in [startIndex, endIndex) with spaces and keeps the length, so
     * ("ab12cd", 2, 4) gives "ab  cd". Throws IllegalArgumentException for a negative start, an
     * end past the length, or an empty or reversed range.
     */
    public static String replaceBetween(String originalString, int startIndex, int endIndex) {
        if (startIndex < 0 || endIndex > originalString.length() || startIndex >= endIndex)
            throw new IllegalArgumentException("Invalid start or end position");
        StringBuilder sb = new StringBuilder();
        sb.append(originalString.substring(0, startIndex));
        for (int i = startIndex; i < endIndex; i++)
            sb.append(' ');
        sb.append(originalString.substring(endIndex));
        return sb.toString();
    }

    /**
     * Returns null, after logging, when tokenizing gives no terms or the analyzer gives no
     * expression. A missing "offset" reads as 0 through Bundle.getInt.
     */
    @Override
    public TermList doStrategy(String originalKeyword, Bundle parameters) {
        TermList terms = tokenize(originalKeyword, parameters);
        if (terms == null || terms.getTerms().size() == 0) {
            QpLog.d(TAG, String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.",
                    parameters.get("keyword"), TimeExtraStopWordsStrategy.class.getSimpleName()));
            return null;
        }

        String expression = generateExpression(terms, parameters.getInt("offset"));
        if (expression == null) {
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL",
                    parameters.get("keyword"), TimeExtraStopWordsStrategy.class.getSimpleName())));
            return null;
        }

        terms.setExpression(expression);
        return terms;
    }

    @Override
    public String generateExpression(TermList list, int offset) {
        return this.fieldAnalyzer.analyse(list.getTerms(), offset);
    }

    public double getBoost() {
        return this.boost;
    }

    @Override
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
        String attributes = "field[" + this.filedName + "] textParser[" + this.textParserName + "] fieldAnalyzer[" + this.fieldAnalyzer + "]}";

        return "strategyInfo {" + attributes;
    }


    /**
     * Lowercasing writes into the caller's bundle, so both getCache here and saveCache later key
     * on the lowercased keyword.
     */
    @Override
    public TermList tokenize(String originalKeyword, Bundle parameters) {
        //将关键词全部转为小写
        parameters.putString("keyword", parameters.getString("keyword").toLowerCase());
        String field = parameters.getString("fieldName");
        // A hit is returned as stored, already boosted and typed, with its fields reset to the
        // bundle's "fieldName".
        TermList cacheList = getCache(parameters, field);
        if (cacheList != null) {
            QpLog.d(TAG, "return data from cache:" + GsonUtils.toWholeGson(cacheList));
            return cacheList;
        }
        // The copy keeps time blanking and parser settings out of the caller's bundle and
        // therefore out of the cache key.
        Bundle texParserParameters = new Bundle(parameters);
        texParserParameters.putString("textParserName", this.textParserName);
        texParserParameters.putString("command", this.command);
        texParserParameters.putBoolean("needNerInfos", true);
        String pkg = parameters.getString("callingPackage");
        List<ParseTimeInfo> timeInfoList = this.ruleManager.matchRule(texParserParameters.getString("keyword"), originalKeyword, pkg);

        TermList timeTermList = productTermListFromTime(timeInfoList, texParserParameters, texParserParameters.getString("fieldName"));
        TermList termList = null;
        // When the blanked keyword is judged space or newline, only time terms exist, text parsing
        // is skipped and termList stays null.
        if (ASCUtil.isSpaceOrNewline(texParserParameters.getString("keyword"))) {
        QpLog.d(TAG, "only time,don't need do analyze");
        } else {
            // The copied bundle carries the blanked keyword, parser name, command and the
            // needNerInfos flag.
            Bundle textParserResult = TextParserProxy.analyze(originalKeyword, texParserParameters);
            if (textParserResult != null) {
                termList = DataUtils.parseBundleToList(textParserResult);

                //去除新增停用词
                removeNewStopWord(termList);
                // Runs after stop word removal, so synonym terms added here are not checked
                // against the new stop words.
                changeSynToTerms(termList);
            }
        }

        // timeTermList is never null, so the result is the time list with any parsed terms
        // appended.
        TermList finalParseTermList = addAllTerm(timeTermList, termList);
        // 移除单词terms是单个英文字符的
        removeSingleEnChar(finalParseTermList);
        removeSpaceAndNewLine(finalParseTermList);
        DataUtils.applyBoost(finalParseTermList, this.boost);
        DataUtils.applyMatchType(finalParseTermList, this.matchType);
        // Stored after boost and match type, which lets a cache hit above return the list without
        // reapplying them.
        saveCache(parameters, finalParseTermList);
        return finalParseTermList;
    }
}
