/*
 * Searches one resource named by the entry key, times the call, and for an AISearchSyncCursor
 * result appends its resource name and a RagInfo to the caller's lists.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.query.work.RecommendQuery

internal suspend fun AiAskWork.inDeferredResults(
    ossResourceEntry: Map.Entry<String, AIResourceConfig>,
    query: String,
    needDetail: Boolean,
    recommendQuery: RecommendQuery,
    searchResources: MutableList<String>,
    ragInfos: MutableList<AIAskEvent.RagInfo>
): AISearchSyncCursor? {
    val startTime = System.currentTimeMillis()
    // Results of any other cursor type are cast to null and leave both lists untouched.
    val cursor = searchOssResource(
        ossResourceEntry.key,
        createParam(),
        query,
        needDetail,
        recommendQuery,
    ) as? AISearchSyncCursor
    val cost = System.currentTimeMillis() - startTime
    cursor?.let { syncCursor ->
        searchResources.add(syncCursor.resource)
        // The duration covers the search and the cast; embedding time falls back to 0 when no
        // vector recall info exists.
        ragInfos.add(
            AIAskEvent.RagInfo(
                resourceName = syncCursor.resource,
                searchTime = cost,
                totalCount = syncCursor.maxCount,
                embeddingTime = syncCursor.searchContext.getVectorRecallInfo()?.getEmbeddingTime() ?: 0L
            )
        )
    }
    return cursor
}
