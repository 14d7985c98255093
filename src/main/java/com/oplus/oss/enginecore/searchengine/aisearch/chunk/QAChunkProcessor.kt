/*
 * Default chunk processor: it selects up to five chunks, reverses their order, logs their distinct
 * document titles and merges them in front of the existing results. The summary and precise
 * processors extend it.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

open class QAChunkProcessor : ChunkProcessor {
    override fun process(searchContext: SearchContext, resultList: CombinedResultList): CombinedResultList {
        val helper = ChunkProcessingHelper()
        // The reversed list, not the helper's original order, is what prependMerged receives.
        val targetChunks = helper.selectChunks(searchContext, resultList, count = 5).reversed()
        // Each title lookup here is made only for this log line.
        val names = targetChunks.map { StringMatchUtils.getDocumentTitle(it.secondaryRank, it.sortRank) }.distinct()
        DmpLog.debug(TAG, "docInfoList size ${targetChunks.size}, name $names")
        return resultList.prependMerged(searchContext, targetChunks)
    }

    companion object {
        private const val TAG = "QAChunkProcessor"
    }
}
