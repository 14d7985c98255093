/*
 * Gives every fuser a shared step that copies hit words from document-level results onto the chunk
 * results tied to the same document, and runs it only when the request asks for detail.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo

abstract class BaseResultFuser(val searchContext: SearchContext) : ResultFuser {

    /**
     * 融合相关片段命中词内容
     *
     * @param docResultList 文档级搜索结果
     * @param inBothChunkResultList 文档、片段均包含的结果
     */
    fun fillChunkDetails(
        docResultList: List<CombineDocInfo>,
        inBothChunkResultList: List<CombineDocInfo>
    ) {
        if (searchContext.syntaxRequest.needDetail) {
            val docMap = docResultList.associateBy { it.docId }
            inBothChunkResultList.forEach { docInfo ->
                val previousDocResult = docMap.getOrDefault(docInfo.sortRank, null)
                previousDocResult?.let {
                    docInfo.addHitWord(it.hitWords)
                }
            }
        }
    }
}
