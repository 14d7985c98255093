/*
 * Precise-question variant of the QA processor: it selects one chunk instead of five, reverses
 * that selection, logs the distinct titles of the picked documents and merges the chunks ahead of
 * the existing results.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

class PreciseQAChunkProcessor : QAChunkProcessor() {
    override fun process(searchContext: SearchContext, resultList: CombinedResultList): CombinedResultList {
        val helper = ChunkProcessingHelper()
        val targetChunks = helper.selectChunks(searchContext, resultList, count = 1).reversed()
        // Titles serve only the debug log, and each chunk costs one metadata lookup with
        // secondaryRank as index id and sortRank as offset.
        val names = targetChunks.map { StringMatchUtils.getDocumentTitle(it.secondaryRank, it.sortRank) }.distinct()
        DmpLog.debug(TAG, "docInfoList size ${targetChunks.size}, name $names")
        return resultList.prependMerged(searchContext, targetChunks)
    }

    companion object {
        private const val TAG = "PreciseQAChunkProcessor"
    }
}
