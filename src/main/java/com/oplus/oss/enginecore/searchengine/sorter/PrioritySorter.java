/*
 * Ranks documents by the summed priority of the recall strategies that found them. The priority
 * list is read from the current request's recall strategies on the first comparison and then
 * cached, and each entry in a document's field types is used as an index into it.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class PrioritySorter implements ISorter {
    private Comparator<CombineDocInfo> mComparator;
    private List<Integer> mPriorities;

    private static final String TAG = "PrioritySorter";

    /**
     * init a PrioritySorter Instance
     *
     * @param fieldName unused
     * @param type      unused
     */
    public PrioritySorter(String fieldName, String type) {
        // Both parameters are ignored; only the comparator is set up.
        mComparator = Comparator.comparingInt(this::getPriority);
    }

    public PrioritySorter() {
        mComparator = Comparator.comparingInt(this::getPriority);
    }

    private int getPriority(CombineDocInfo b1) {
        // Loaded lazily, so the search context must hold a request by the first compare, not at
        // construction.
        if (mPriorities == null) {
            mPriorities = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies()
                    .stream().map(baseRecallStrategy -> baseRecallStrategy.priority).collect(Collectors.toList());
        }

        int score = 0;
        // Example: priorities [5, 1, 3] and field types {0, 2} give 5 + 3 = 8; a type past the
        // list's end throws IndexOutOfBoundsException.
        for (short field : b1.getFieldTypes()) {
            score += mPriorities.get(field);
        }
        return score;
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return mComparator;
    }
}
