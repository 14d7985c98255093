/*
 * Deduplicates combined search results by treating two entries as the same item only when both
 * docId and sortRank are equal.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

class ChunkRelyDedupSyncAssemble(
    searchContext: SearchContext,
    resultList: CombinedResultList?
) : AISearchDedupSyncAssemble(searchContext, resultList) {

    /**
     * A document with two different sortRank values is kept twice.
     */
    override fun isSameItem(current: CombineDocInfo, target: CombineDocInfo): Boolean {
        return (current.docId == target.docId) && (current.sortRank == target.sortRank)
    }
}
