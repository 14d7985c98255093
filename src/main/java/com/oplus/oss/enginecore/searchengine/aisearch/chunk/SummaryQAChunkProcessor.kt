/*
 * Summary variant of the QA processor: it lets the helper's default count decide how many chunks
 * are selected. It then reverses them, logs their distinct document titles and merges them ahead
 * of the existing results.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

class SummaryQAChunkProcessor : QAChunkProcessor() {
    override fun process(searchContext: SearchContext, resultList: CombinedResultList): CombinedResultList {
        val helper = ChunkProcessingHelper()
        // With no count given, the size of the selection is set by selectChunks' default.
        val targetChunks = helper.selectChunks(searchContext, resultList).reversed()
        // One metadata lookup is made per chunk, only for this debug line.
        val names = targetChunks.map { StringMatchUtils.getDocumentTitle(it.secondaryRank, it.sortRank) }.distinct()
        DmpLog.debug(TAG, "docInfoList size ${targetChunks.size}, name $names")
        return resultList.prependMerged(searchContext, targetChunks)
    }

    companion object {
        private const val TAG = "QAChunkProcessor"
    }
}
