/*
 * Merges the non-empty result lists of every recall strategy by doc id, adding each repeated hit
 * onto the stored entry through DefaultResultMerger, and returns a CombinedResults that does the
 * merging when it is constructed.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 默认合并器，按docId合并各召回策略的非空结果
 */
public class DefaultCombiner implements Combiner {

    @Override
    public CombinedResults combine(List<ResultList> results) {
        // Null or empty input yields null. A list holding only null or empty ResultLists still
        // yields an empty CombinedResults, because the check below only logs.
        if (null == results || results.isEmpty()) {
            return null;
        }

        // The number of configured recall strategies, handed to each CombineDocInfo created during
        // merging.
        final int recallSize = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies().size();
        final boolean emptyAfterCombine = results.stream().allMatch(result -> null == result || result.getLength() == 0);
        if (emptyAfterCombine) {
            DmpLog.info("DefaultCombiner", "total result list is null or empty, combined result list is null");
        }

        final List<Iterator<DocFeature>> iterators = results.stream()
                .filter(result -> result != null && result.getLength() != 0)
                .map(ResultList::iterator)
                .collect(Collectors.toList());

        return new CombinedResults(iterators, new DefaultResultMerger(), recallSize);
    }
}
