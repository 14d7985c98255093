/*
 * Fuses by returning the chunk results alone, in their given order and wrapped for the search
 * context, while the document results are ignored and no hit words are copied.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * 仅使用切片索引结果实现。
 */
class ChunkOnlyFuser(searchContext: SearchContext) : BaseResultFuser(searchContext)
 {

    override fun fuse(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>
    ): CombinedResultList {
        return CombinedResultList.fromContext(searchContext, chunkResultList)
    }
}
