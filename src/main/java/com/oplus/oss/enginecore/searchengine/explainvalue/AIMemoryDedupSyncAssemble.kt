package com.oplus.oss.enginecore.searchengine.explainvalue

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * Deduplicates AI memory search results by doc, chunk and passthrough state.
 */
class AIMemoryDedupSyncAssemble(
    searchContext: SearchContext,
    resultList: CombinedResultList?
) : AISearchDedupSyncAssemble(searchContext, resultList) {

    /**
     * A doc counts as passthrough when its flags, read as a string, map to a source type name.
     */
    private fun isPassthrough(docInfo: CombineDocInfo): Boolean {
        return StringMatchUtils.getSourceTypeName(docInfo.flags.toString()) != null
    }

    /**
     * @param current collect item
     * @param target mergeTo item
     * @return if same item
     */
    override fun isSameItem(current: CombineDocInfo, target: CombineDocInfo): Boolean {
        // Items merge only when doc, sortRank and passthrough state all match, so a passthrough
        // hit never absorbs a normal one.
        return current.docId == target.docId && current.sortRank == target.sortRank &&
                isPassthrough(current) == isPassthrough(target)
    }

}
