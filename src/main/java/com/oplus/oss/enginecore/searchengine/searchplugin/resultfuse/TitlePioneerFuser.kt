/*
 * Orders results in three groups: documents that no chunk points to, chunks whose sortRank matches
 * a returned document, and then chunks with no matching document. The first two groups come
 * chunks-first unless the request's index is listed in the configured titlePioneerResources, in
 * which case documents lead. A document that has a chunk appears only through that chunk.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * 配置为标题优先的资源，优先展示文档级向量搜索的结果展示策略
 *
 * 策略：标题优先资源 Doc(其它) + Chunk(docId交集) + Chunk(其它)，
 * 其它资源 Chunk(docId交集) + Doc(其它) + Chunk(其它)
 */
class TitlePioneerFuser(searchContext: SearchContext) : BaseResultFuser(searchContext) {

    override fun fuse(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>
    ): CombinedResultList {

        // Chunk(docId 交集)
        val allChunksDocId = docResultList.map { it.docId }.toSet()
        val docInChunksResult = chunkResultList.filter { it.sortRank in allChunksDocId }
        // This runs after the filter, but filter keeps the same objects, so the copied hit words
        // still show in docInChunksResult.
        fillChunkDetails(docResultList, chunkResultList)
        // Doc(其它)
        val docResult = docResultList.filter { docInfo ->
            chunkResultList.map { it.sortRank }.contains(docInfo.docId).not()
        }

        // Chunk(其它)
        val chunkResult = chunkResultList.filter { it.sortRank !in allChunksDocId }

        // 顺序：标题优先资源: Doc(其它)+Chunk(交集), 其他: Chunk(交集)+Doc(其它)
        val intersectionResult = ConfigManager.getInstance().ruleConfig.getResultFuseRule().titlePioneerResources
            .contains(searchContext.syntaxRequest.index)
            .takeIf { it }?.let {
                // For example, with docs 1 and 2 and chunks with sortRank 2 and 3, title-first
                // gives doc1, chunk2, chunk3, and otherwise the order is chunk2, doc1, chunk3.
                docResult + docInChunksResult
            } ?: (docInChunksResult + docResult)
        val concatSortedResult = intersectionResult + chunkResult

        return CombinedResultList.fromContext(searchContext, concatSortedResult)!!
    }

    companion object {

    }
}
