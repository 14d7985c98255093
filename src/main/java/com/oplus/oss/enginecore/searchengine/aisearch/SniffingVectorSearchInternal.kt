/*
 * Runs a vector search over one resource for a SniffingAiAskWork and returns matching document
 * ids. It picks cosine thresholds by resource and stops early unless text embedding is reported
 * available. It then has the work run a doc-level and a chunk-level VectorRecallStrategy against a
 * sniffing SearchContext. Chunk hits are mapped to their doc ids through ChunkInfoTableAdapter and
 * merged with the doc hits.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import kotlinx.coroutines.coroutineScope

class SniffingVectorSearchInternal(
    private val resource: String,
    private val work: SniffingAiAskWork
) {
    /**
     * Returns null when embedding is unavailable, when the doc result is null (even if chunks
     * matched), or when the merged list is empty.
     */
    suspend operator fun invoke(): List<Int>? {
        val resourceID = ConfigManager.getInstance().getResourceId(resource)
        // Thresholds are 0.15 for "file", 0.24 for the AI memory resource and 0.2 otherwise; the
        // doc and chunk levels always share the same value.
        var localSearchThreshold = if (resource == "file") 0.15f else 0.2f
        var localSearchThreshold2nd = localSearchThreshold
        if (resource == AI_MEMORY_RESOURCE) {
            localSearchThreshold = 0.24f
            localSearchThreshold2nd = 0.24f
        }
        // 文本向量能力不可用时直接返回
        AIEnvHelper.getDetectDataOrNull(200L, "ai_text_embedding")?.takeIf { it.available } ?: return null
        val text2DocVectorSearchStrategy = VectorRecallStrategy(
            docLevel = true,
            topK = 15,
            cosLimit = localSearchThreshold
        )
        val text2ChunkVectorSearchStrategy = VectorRecallStrategy(
            docLevel = false,
            topK = 15,
            cosLimit = localSearchThreshold2nd
        )
        // 构建搜索请求
        val searchContext = SearchContext().apply {
            syntaxRequest = SyntaxRequest().apply {
                index = resource
                indexID = resourceID
                keyword = work.query
            }
            searchType = "sniffing"
        }
        // 进行向量搜索
        DmpLog.debug(TAG, "Start vector searching resource: $resource")
        // coroutineScope returns only after every coroutine launched inside it has finished.
        val (docResult, chunkResult) = coroutineScope {
            val searchResultPair = work.vectorSearchInternal(
                text2DocVectorSearchStrategy,
                searchContext,
                text2ChunkVectorSearchStrategy
            )
            return@coroutineScope searchResultPair.first to searchResultPair.second
        }
        DmpLog.debug(TAG,
            "[caller=${work.caller}] sniffing ai search resource: [$resource] " +
                "Doc:${docResult?.let { "size=${it.length}" } ?: "null"}, " +
                "Chunk:${chunkResult?.let { "size=${it.length}" } ?: "null"}")
        // 获取docResult并去重
        val docResultDocDistinct = docResult?.map { it.rank }?.toSet()?.toIntArray()
        // 获取chunk表的doc信息
        val distinctChunk = chunkResult?.map { it.rank }?.toSet()?.toIntArray()
        // Chunk ranks are deduplicated first and then translated into the ids of the documents
        // they belong to.
        val chunkDocDistinct = ChunkInfoTableAdapter.getDocIdsByChunkIds(
            resourceID, distinctChunk
        )
        // Doc hits come first, then chunk-derived ids, and distinct() drops overlaps: docs [3,5]
        // with chunk docs [5,8] give [3,5,8].
        val resultListItem = docResultDocDistinct?.plus(chunkDocDistinct)?.distinct()
        DmpLog.info(TAG, "finish vector searching resource: $resource")
        return if (resultListItem.isNullOrEmpty()) null else resultListItem
    }


    companion object {
        private const val TAG = "SniffingAiAskWork"
        private const val AI_MEMORY_RESOURCE = "com.oplus.aimemory#donate_AIMemory"
    }
}
