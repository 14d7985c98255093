/*
 * Turns a keyword into a filtered term list and a search expression for one field. tokenize first
 * checks a cache for the bundle's field. On a hit it reapplies boost, match type and stop-word
 * removal. On a miss it calls TextParserProxy, adds synonym terms, drops single English letters,
 * whitespace terms and extended stop words, then caches the result. doStrategy runs tokenize and
 * then asks fieldAnalyzer to build the expression from the remaining terms.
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
import com.search.queryparser.utils.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExtraStopWordsStrategy extends CachedStrategy implements ISearchStrategy{
    private static final String TAG = "ExtraStopWordsStrategy";
    public String filedName;
    public double boost;
    public String textParserName = "Default";
    public IFieldAnalyzer fieldAnalyzer = new OrAnalyzer();
    public String command = "COMMAND_ALBUM_QUERY";
    public String matchType = "precise";

    /**
     * boost is unboxed from Double, so passing null throws NullPointerException here.
     */
    public ExtraStopWordsStrategy(String filedName, Double boost) {
        super(ExtraStopWordsStrategy.class.getName());
        this.filedName = filedName;
        this.boost = boost;
    }

    @Override
    public TermList doStrategy(String inputStr, Bundle bundle) {

        TermList termList = tokenize(inputStr, bundle);

        // Null means the parser failed, either now or when the cached entry was produced.
        if(termList == null ){
            return null;
        }

        // The list can be empty after filtering, for example when the input is only stop words or
        // single letters; such input yields null rather than an empty expression.
        if(termList.getTerms().size() != 0){
            // Bundle.getInt gives 0 when "offset" is absent, so the expression then starts from
            // the analyzer's base offset.
            int offset = bundle.getInt("offset");
            String expression = generateExpression(termList, offset);
            if (expression == null) {
                QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. "
                        + "but expression is NULL", bundle.get("keyword"), ExtraStopWordsStrategy.class.getSimpleName())));
                return null;
            }
            termList.setExpression(expression);
        }else {
            QpLog.d(TAG, String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.", bundle.get("keyword"), ExtraStopWordsStrategy.class.getSimpleName()));
            return null;
        }

        return termList;
    }

    @Override
    public TermList tokenize(String inputStr, Bundle bundle) {

        // These keys are written into the caller's bundle and overwrite any earlier values, so the
        // caller sees them after the call.
        bundle.putString("textParserName", textParserName);
        bundle.putString("command", command);
        bundle.putBoolean("needNerInfos", false);

        // The cache key uses the bundle's "fieldName" entry, not this strategy's filedName field.
        String field = bundle.getString("fieldName");

        TermList termList = getCache(bundle, field);
        if (termList != null) {
            QpLog.d(TAG, "return data from cache:" + GsonUtils.toWholeGson(termList));
            // Boost and match type are applied again with the current values, so a setBoost made
            // after caching still affects cached results.
            DataUtils.applyBoost(termList, boost);
            DataUtils.applyMatchType(termList, matchType);
            // 缓存数据同样需要去除扩展的停用词
            removeNewStopWord(termList);
            return termList;
        }

        Bundle resultBundle = TextParserProxy.analyze(inputStr, bundle);
        if (resultBundle == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", ExtraStopWordsStrategy.class.getSimpleName()));
            return null;
        }

        // Synonym terms are added before the filters run, so the filters also cover whatever
        // addTerm puts into the term list.
        TermList tempTermList = DataUtils.parseBundleToList(resultBundle);
        changeSynToTerms(tempTermList);
        removeSingleEnChar(tempTermList);
        removeSpaceAndNewLine(tempTermList);
        DataUtils.applyBoost(tempTermList, boost);
        DataUtils.applyMatchType(tempTermList, matchType);
        removeNewStopWord(tempTermList);
        // The cached list has already been expanded and filtered.
        saveCache(bundle, tempTermList);
        return tempTermList;
    }

    /**
     *@Description:生成expression
     * */
    @Override
    public String generateExpression(TermList termList, int offset) {
        // The offset is passed through unchanged to the analyzer together with the filtered terms
        // in their current order.
        return fieldAnalyzer.analyse(termList.getTerms(), offset);
    }

    @Override
    public String getFieldName() {
        return this.filedName;
    }

    @Override
    public String toString() {
        // Yields for example "strategyInfo {field[title] textParser[Default] fieldAnalyzer[...]}".
        String detailed = "field[" + filedName + "]" + " textParser[" + textParserName + "]" + " fieldAnalyzer[" + fieldAnalyzer + "]}";
        return "strategyInfo {" + detailed;
    }

    public double getBoost() {
        return boost;
    }

    public void setBoost(double boost) {
        this.boost = boost;
    }

    public void setFieldName(String filedName) {
        this.filedName = filedName;
    }

    /**
     * Each synMap key is an original word. When that word has a query term and its synonym differs
     * from the original, the synonym is added at the original's first position, with the same
     * field and weight and the flag false.
     */
    private void changeSynToTerms(TermList termList) {
        if (termList.getSynMap() != null){
            HashMap<String, DASynTermInfo> synMap = termList.getSynMap();
            Iterator<String> iterator = synMap.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                DASynTermInfo synTermInfo = synMap.get(key);
                QueryTermInfo queryTermInfo = findOri(key, termList);
                if (queryTermInfo != null && !synTermInfo.getTerm().equals(synTermInfo.getOriTerm())){
                    String word = synTermInfo.getTerm();
                    // Only the first position is used, so the original term must carry at least
                    // one position.
                    int index = queryTermInfo.getPositionList().get(0);
                    String field = queryTermInfo.getField();
                    double boost = queryTermInfo.getTermWeight();
                    termList.addTerm(word, index, field, boost,false, key);
                }
            }
        }
    }
    /**
     * Linear scan by exact string match; returns the first match, or null when the word has no
     * query term.
     */
    private QueryTermInfo findOri(String word, TermList termList){

        List<QueryTermInfo> list = termList.getQueryTermInfos();
        for (QueryTermInfo termInfo: list) {
            if (termInfo.getWord().equals(word)){
                return termInfo;
            }
        }
        return null;
    }
    // 删除单字英文
    private void removeSingleEnChar(TermList termList) {
        List<TermList.TermInfo> terms = termList.getTerms();
        // Iterating from the end means that removing index i never shifts an element still to be
        // visited. The removal acts on the list that getTerms returns.
        for (int i = terms.size() - 1; i >= 0; i--) {
            String word = terms.get(i).getWord();
            if (ASCUtil.isSingleLetter(word)) {
                terms.remove(i);
            }
        }
    }

    // 删除空格和换行
    private void removeSpaceAndNewLine(TermList termList) {
        List<TermList.TermInfo> terms = termList.getTerms();
        for (int i = terms.size() - 1; i >= 0; i--) {
            String word = terms.get(i).getWord();
            if (ASCUtil.isSpaceOrNewline(word)) {
                terms.remove(i);
            }
        }
    }

    // 删除扩展的停用词
    private void removeNewStopWord(TermList termList) {
        List<TermList.TermInfo> terms = termList.getTerms();
        for (int i = terms.size() - 1; i >= 0; i--) {
            String word = terms.get(i).getWord();
            if (TextUtils.checkIsNewStopWord(word)) {
                terms.remove(i);
            }
        }
    }
}
