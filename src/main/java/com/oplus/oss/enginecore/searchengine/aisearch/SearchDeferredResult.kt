/*
 * Searches the resource named by the map entry's key, using the work's queryId. It returns the
 * result only if it is an AISearchSyncCursor and otherwise returns null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor

suspend fun AiSearchWork.searchDeferredResult(
    it: Map.Entry<String, AIResourceConfig>,
    query: String,
    needDetail: Boolean
): AISearchSyncCursor? =
    search(
        resourceName = it.key,
        queryId,
        queryValue = query,
        needDetail = needDetail
    ) as? AISearchSyncCursor
