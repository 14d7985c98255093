/*
 * Recalls through SearchSettingsUtil, which fills a list of FieldStore entries for the resolved
 * keyword. The list is sorted by size, and a result is built whose scores come from each entry's
 * "rank" store field and whose payloads are all zero. In syntax state the preprocessed query
 * decides two things: a blacklist hit returns an empty result, and a pattern-match hit replaces
 * the keyword.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.search.queryparser.base.PreProcessedQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PinYinRecallStrategy extends BaseRecallStrategy {
    /**
     * Read by needRecall and resolveKeyword; when it is null, both fall back to their defaults
     * outside syntax.
     */
    public PreProcessedQuery preProcessedQuery;

    public PreProcessedQuery getPreProcessedQuery() {
        return this.preProcessedQuery;
    }

    /**
     * Only a syntax-state query that has a preprocessed form marked as blacklisted stops the
     * recall.
     */
    public final boolean needRecall(SearchContext searchContext) {
        if (!searchContext.isSyntaxState()) {
            return true;
        }
        PreProcessedQuery pre_query = getPreProcessedQuery();
        if (pre_query == null) {
            return true;
        }
        if (!pre_query.isInBlackList()) {
            return true;
        }
        DmpLog.info("PinYinRecallStrategy", "query hit black list");
        return false;
    }

    /**
     * Outside syntax state, or with no preprocessed query, uses the inherited keyword. Otherwise
     * it prefers the pattern-matched query and falls back to the original query text.
     */
    public final String resolveKeyword(SearchContext searchContext) {
        if (!searchContext.isSyntaxState()) {
            return keyword;
        }
        PreProcessedQuery pre_query = getPreProcessedQuery();
        if (pre_query == null) {
            return keyword;
        }
        if (pre_query.isHitPatternMatch()) {
            return pre_query.getPatternMatchedQuery();
        }
        return pre_query.getOriginalQuery();
    }

    public final void applySettings(SearchContext searchContext, String str, List<FieldStore> list) {
        // A new SearchSettingsUtil is made for each call and adds its results into the caller's
        // list.
        new SearchSettingsUtil(searchContext).collectResults(str, list);
    }

    @Override
    public ResultList recall(SearchContext searchContext) {
        if (!needRecall(searchContext)) {
            DmpLog.info("PinYinRecallStrategy", "do not need recall,return empty result list");
            return ResultList.createEmptyResultList();
        }
        ArrayList arrayList = new ArrayList();
        String resolveKeyword = resolveKeyword(searchContext);
        DmpLog.debugMaybeMasked("PinYinRecallStrategy", "keyword = [" + resolveKeyword + "]", false);
        applySettings(searchContext, resolveKeyword, arrayList);
        // Sorted in ascending order by FieldStore size before the arrays are filled.
        arrayList.sort(Comparator.comparing(FieldStore::size));
        int size = arrayList.size();
        int[] ids = new int[size];
        // Never written, so every payload stays 0.
        long[] payloads = new long[size];
        double[] scores = new double[size];
        int i = 0;
        // The field ID of "rank" in the request's index config, narrowed to short to match
        // getFieldValue.
        short storeFieldId = (short) ConfigManager.getInstance().getIndexConfig(searchContext.getSyntaxRequest().getIndexID()).getStoreFieldId("rank");
        Iterator<FieldStore> it = arrayList.iterator();
        while (it.hasNext()) {
            FieldStore next = it.next();
            ids[i] = next.size();
            // The stored rank must be a Double; any other type makes this cast throw.
            scores[i] = ((Double) next.getFieldValue(storeFieldId)).doubleValue();
            i++;
        }
        return ResultList.createFromRaw(size, ids).withScores(scores).withPayloads(payloads);
    }

    public void setPreProcessedQuery(PreProcessedQuery preProcessedQuery) {
        this.preProcessedQuery = preProcessedQuery;
    }
}
