/*
 * Combines per-strategy hit streams into one sequence of CombineDocInfo. With a single iterator,
 * iteration streams lazily and wraps each DocFeature as it is read, so the underlying iterator is
 * consumed and a second pass sees nothing. With several iterators, the constructor merges
 * everything eagerly into hitsByDocId, using the supplied ResultMerger for repeated doc ids.
 * Iteration then walks that map in ascending doc id order.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import android.util.SparseArray;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CombinedResults implements Iterable<CombineDocInfo> {

    private final List<Iterator<DocFeature>> iterators;
    /**
     * Keyed by the DocFeature rank, used as the doc id; SparseArray keeps its keys sorted, which
     * fixes the output order when several lists are merged.
     */
    private final SparseArray<CombineDocInfo> hitsByDocId = new SparseArray<>();
    private final ResultMerger merger;
    private final int recallSize;

    /**
     * In the single-list form the merger stays null and no merging runs; iterator() takes the
     * one-iterator branch for this case, so the merger is never called.
     */
    public CombinedResults(ResultList result, int recallSize) {
        final List<Iterator<DocFeature>> iteratorList = new ArrayList<>();

        iteratorList.add(result.iterator());

        this.iterators = iteratorList;
        this.merger = null;
        this.recallSize = recallSize;
    }

    public CombinedResults(List<Iterator<DocFeature>> iterators, ResultMerger merger, int recallSize) {
        this.iterators = iterators;
        this.merger = merger;
        this.recallSize = recallSize;

        mergeIterators();
    }

    /**
     * Works round-robin: each pass takes one element from every iterator that still has one, until
     * a pass finds none. E.g. lists [3,5] and [5,7]: pass one stores 3 and 5, and pass two merges
     * the second 5 into the stored entry and stores 7, so iteration yields 3, 5, 7. With one
     * iterator it returns early and leaves the lazy path; with none, nothing is stored and
     * iteration is empty.
     */
    private void mergeIterators() {
        if (iterators.size() == 1) return;

        boolean remains = iterators.stream().anyMatch(Iterator::hasNext);
        while (remains) {
            remains = false;
            for (Iterator<DocFeature> iterator : iterators) {
                if (iterator.hasNext()) {
                    final DocFeature info = iterator.next();
                    final int docId = info.getRank();
                    // 同一docId的多个策略命中合并到一起
                    if (hitsByDocId.contains(docId)) {
                        merger.mergeHit(hitsByDocId.get(docId), info);
                    } else {
                        hitsByDocId.put(docId, new CombineDocInfo(info, recallSize));
                    }
                    remains = true;
                }
            }
        }
    }

    @Override
    public Iterator<CombineDocInfo> iterator() {
        if (iterators.size() == 1) {
            return new Iterator<CombineDocInfo>() {
                @Override
                public CombineDocInfo next() {
                    final DocFeature info = iterators.get(0).next();
                    return new CombineDocInfo(info, recallSize);
                }

                @Override
                public boolean hasNext() {
                    return iterators.get(0).hasNext();
                }
            };
        }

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
