/*
 * Runs query classification as an async child of the receiver scope; pair it with
 * awaitQueryClassifyData for the result.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.ai.data.QueryClassifyData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.deferredQueryClassifyData(classifyHelper: QueryClassifyHelper): Deferred<QueryClassifyData?> =
    async {
       classifyHelper.classifyQuery()
    }
