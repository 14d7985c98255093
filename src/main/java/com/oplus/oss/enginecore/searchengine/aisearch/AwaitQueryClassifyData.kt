/*
 * Waits for query classification data, passing null through; a failed job throws on await.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.ai.data.QueryClassifyData
import kotlinx.coroutines.Deferred

internal suspend fun awaitQueryClassifyData(deferredQueryClassifyData: Deferred<QueryClassifyData?>): QueryClassifyData? =
    deferredQueryClassifyData.await()
