/*
 * Starts bill classification concurrently in the receiver scope and returns its handle for a later
 * await.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.deferredBillClassifyResult(classifyHelper: QueryClassifyHelper): Deferred<Boolean?> =
    async {
        classifyHelper.classifyBillQuery()
    }
