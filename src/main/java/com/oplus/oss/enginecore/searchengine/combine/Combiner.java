/*
 * Contract for turning per-strategy ResultLists into one combined sequence: combine is required,
 * while the three filter hooks return their input unchanged unless an implementation overrides
 * them.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

import java.util.List;

public interface Combiner {

    Iterable<CombineDocInfo> combine(List<ResultList> results);

    default List<CombineDocInfo> filterResults(List<CombineDocInfo> results) {
        return results;
    }

    default CombinedResultList applyFilter(CombinedResultList results) {
        return results;
    }

    default List<Integer> filterDocIds(List<Integer> sortedDocIds) {
        return sortedDocIds;
    }

}
