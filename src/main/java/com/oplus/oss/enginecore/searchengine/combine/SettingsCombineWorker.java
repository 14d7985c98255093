/*
 * Combines Settings search hits across recall strategies and collapses duplicates that describe
 * the same setting entry. The constructor first records each DefaultRecallStrategy's terms and its
 * count of distinct words. It then reads every result list, merges hits on the same doc id through
 * the supplied merger, and groups doc ids by a key built from five stored fields. Within each
 * group only the doc with the best query-term coverage survives, and iteration walks the remaining
 * docs in ascending doc id order.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsCombineWorker implements Iterable<CombineDocInfo> {

    private final SparseArray<List<QueryTermInfo>> termsByStrategy = new SparseArray<>();
    private final SparseArray<Integer> termCounts = new SparseArray<>();
    private final SparseArray<CombineDocInfo> hitsByDocId = new SparseArray<>();
    /**
     * Maps the concatenated package, authority, key, title and breadcrumb values to every doc id
     * that produced them.
     */
    private final Map<String, Set<Integer>> keywordGroups = new HashMap<>();
    private final SearchContext searchContext;
    private final ResultMerger merger;
    private final int recallSize;
    /**
     * Store field ids are resolved once from the index config and reused for every meta record.
     */
    private final short packageFieldId;
    private final short authorityFieldId;
    private final short keyFieldId;
    private final short titleFieldId;
    private final short breadcrumbFieldId;

    public SettingsCombineWorker(SearchContext searchContext, List<ResultList> totalResult, ResultMerger merger, int recallSize) {
        this.searchContext = searchContext;
        this.merger = merger;
        this.recallSize = recallSize;

        final IndexConfig indexConfig = searchContext.getIndexConfig();
        packageFieldId = (short) indexConfig.getStoreFieldId("package");
        authorityFieldId = (short) indexConfig.getStoreFieldId("authority");
        keyFieldId = (short) indexConfig.getStoreFieldId("data_key_reference");
        titleFieldId = (short) indexConfig.getStoreFieldId("data_title");
        breadcrumbFieldId = (short) indexConfig.getStoreFieldId("breadCrumbs");

        List<BaseRecallStrategy> strategyList = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        for (BaseRecallStrategy strategyBase : strategyList) {
            if (strategyBase instanceof DefaultRecallStrategy) {
                DefaultRecallStrategy strategy = (DefaultRecallStrategy) strategyBase;
                List<QueryTermInfo> terms = strategy.getTerms();
                // Terms are stored even when they are null, but a count is recorded only for
                // non-null term lists.
                termsByStrategy.put(strategyBase.type, terms);
                // count query term number
                Set<String> termWords = new HashSet<>();
                if (terms == null) {
                    continue;
                }
                // 同义词替换路，统计同义词覆盖term数时，将替换成的word替换成原词
                for (QueryTermInfo termInfo : terms) {
                    if (termInfo.getIsSynTerm()) {
                        termWords.add(termInfo.getOriWord());
                    } else {
                        termWords.add(termInfo.getWord());
                    }
                }
                // E.g. the terms wlan and network plus a synonym term whose original word is wlan
                // give termNum 2.
                int termNum = termWords.size();
                termCounts.put(strategyBase.type, termNum);
            }
        }
        buildResults(totalResult);
    }

    /**
     * Returns the highest coverage among the doc's hit strategies that are DefaultRecallStrategy,
     * each looked up by list position, or 0 when none qualifies.
     */
    private float bestStrategyScore(List<Short> fieldList, List<BaseRecallStrategy> strategyList, CombineDocInfo docInfo) {
        float ans = 0F;
        for (Short s : fieldList) {
            if (strategyList.get(s) instanceof DefaultRecallStrategy) {
                float r = termCoverage(s, docInfo);
                if (r > ans) {
                    ans = r;
                }
            }
        }
        return ans;
    }

    /**
     * Computes the fraction of the strategy's distinct query words that this doc hit. Term ids
     * index into the strategy's term list, are reduced to distinct words the same way as in the
     * constructor, and are divided by the stored count. E.g. hits that map to one of 2 distinct
     * words give 0.5. No recorded term ids gives 0 and is reported.
     */
    private float termCoverage(Short s, CombineDocInfo docInfo) {
        int[] termIds = docInfo.getIntsOf(s);
        if (termIds == null || termIds.length == 0) {
            DmpLog.report("SettingsCombineWorker", "hit termIds is null");
            return 0.0F;
        }
        Set<String> termWords = new HashSet<>();
        List<QueryTermInfo> query = termsByStrategy.get(s);
        for (int termId : termIds) {
            QueryTermInfo termInfo = query.get(termId);
            if (termInfo.getIsSynTerm()) {
                termWords.add(termInfo.getOriWord());
            } else {
                termWords.add(termInfo.getWord());
            }
        }
        return termWords.size() * 1F / termCounts.get(s);
    }

    /**
     * For every group with two or more doc ids, keeps the doc with the highest coverage and
     * removes the rest from hitsByDocId. A later doc must score strictly higher to displace the
     * current best, so a tie keeps whichever id the set yielded first. Groups of one are left
     * alone.
     */
    private void mergeDuplicateGroups() {
        Iterator<Map.Entry<String, Set<Integer>>> iterator = keywordGroups.entrySet().iterator();
        List<BaseRecallStrategy> strategyList = SearchContextHolder.getContext()
                .getSyntaxRequest()
                .getRecallStrategies();
        while (iterator.hasNext()) {
            Set<Integer> group = iterator.next().getValue();
            if (group.size() <= 1) {
                continue;
            }
            float maxCoverage = -1.0F;
            int keyId = -1;
            for (Integer id : group) {
                CombineDocInfo doc = hitsByDocId.get(id);
                float coverage = bestStrategyScore(doc.getFieldTypes(), strategyList, doc);
                if (coverage > maxCoverage) {
                    if (keyId != -1) {
                        hitsByDocId.remove(keyId);
                    }
                    keyId = id;
                    maxCoverage = coverage;
                } else {
                    if (keyId != -1) {
                        hitsByDocId.remove(id);
                    }
                }
            }
        }
    }

    /**
     * Duplicate removal must run after all lists are read, because a group can gather doc ids from
     * several strategies.
     */
    private void buildResults(List<ResultList> totalResult) {
        //遍历totalResult，填充hitsByDocId、keywordGroups
        for (ResultList result : totalResult) {
            collectFromList(result);
        }
        mergeDuplicateGroups();
    }

    private void collectFromList(ResultList result) {
        // 按包名、authority、key、标题和面包屑对doc分组，并按docId合并命中
        List<FieldStore> metaRecords = DatabaseManager.getInstance()
                .getMetaRecordsByIds(searchContext.getSyntaxRequest().getIndexID(), result.getDocIDs());
        // When there are no meta records, the whole list is skipped. Otherwise records are taken
        // by position and must line up with the list's iteration order. A null record skips just
        // that hit, leaving it out of both the grouping and hitsByDocId.
        if (null == metaRecords) {
            return;
        }
        int i = 0;
        for (DocFeature docFeature : result) {
            FieldStore record = metaRecords.get(i++);
            if (null == record) {
                continue;
            }
            // Java string concatenation turns a missing field into the text null, so docs that
            // lack the same fields still share a key.
            String keyId = (String) record.getFieldValue(packageFieldId) + (String) record.getFieldValue(authorityFieldId)
                    + (String) record.getFieldValue(keyFieldId) + (String) record.getFieldValue(titleFieldId)
                    + (String) record.getFieldValue(breadcrumbFieldId);
            int docId = docFeature.getRank();
            Set<Integer> idList = keywordGroups.getOrDefault(keyId, new HashSet<>());
            if (idList != null) {
                idList.add(docId);
            }
            keywordGroups.put(keyId, idList);
            // Merging by doc id here means the same doc from several strategies ends up as one
            // CombineDocInfo.
            if (hitsByDocId.contains(docId)) {
                merger.mergeHit(hitsByDocId.get(docId), docFeature);
            } else {
                hitsByDocId.put(docId, new CombineDocInfo(docFeature, recallSize));
            }
        }
    }

    @Override
    public Iterator<CombineDocInfo> iterator() {
        // Walks hitsByDocId by index, so the order is ascending doc id and reflects the removals
        // made by mergeDuplicateGroups.
        return new Iterator<CombineDocInfo>() {

            private int index = 0;

            @Override
            public CombineDocInfo next() {
                return hitsByDocId.valueAt(index++);
            }

            @Override
            public boolean hasNext() {
                return index < hitsByDocId.size();
            }
        };
    }

}
