/*
 * Runs one external bypass search, times it in milliseconds, and appends a RagInfo only when a
 * cursor comes back.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.config.llmrequest.BypassStrategyConfig

internal suspend fun AiAskWork.exDeferredResult(
    bypassStrategyConfig: BypassStrategyConfig,
    query: String,
    ragInfos: MutableList<AIAskEvent.RagInfo>
): SearchResultCursor? {
    val startTime = System.currentTimeMillis()
    // Any result that is not a SearchResultCursor becomes null, so it is neither logged nor
    // returned.
    val result = invokeSearchExternal(bypassStrategyConfig, query) as? SearchResultCursor
    val cost = System.currentTimeMillis() - startTime
    result?.let {
        // error code and embedding time keep their defaults
        ragInfos.add(AIAskEvent.RagInfo(
            it.resource, cost, it.maxCount
        ))
    }
    return result
}
