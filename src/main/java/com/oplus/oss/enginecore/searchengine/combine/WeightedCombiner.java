/*
 * Combines per-strategy result lists with priority-based merging, so for a doc id hit by several
 * strategies the higher-priority strategy's hit takes over. With a single configured strategy, the
 * first list is passed through unmerged.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class WeightedCombiner implements Combiner {

    @Override
    public CombinedResults combine(List<ResultList> totalResult) {
        // Returns null only when every list is null or empty.
        if (totalResult.stream().allMatch(list -> null == list || list.getLength() == 0)) {
            return null;
        }

        final int recallSize = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies().size();
        // 只有一个召回策略时直接使用第一个结果
        if (1 == recallSize) {
            // The single-list CombinedResults streams this list lazily and uses no merger;
            // recallSize 1 is passed because only one strategy exists.
            return new CombinedResults(totalResult.get(0), 1);
        }

        // Removes null and empty lists from the caller's list in place.
        totalResult.removeIf(list -> list == null || list.getLength() == 0);

        final List<Iterator<DocFeature>> iterators = totalResult.stream()
                .filter(list -> list != null && list.getLength() != 0)
                .map(ResultList::iterator)
                .collect(Collectors.toList());

        // A new PriorityResultMerger reads the current request's strategy priorities.
        return new CombinedResults(iterators, new PriorityResultMerger(), recallSize);
    }
}
