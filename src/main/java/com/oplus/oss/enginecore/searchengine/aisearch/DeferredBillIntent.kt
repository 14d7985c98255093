/*
 * Launches bill intent extraction in the receiver scope without waiting; the returned Deferred
 * yields the intent.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.deferredBillIntent(classifyHelper: QueryClassifyHelper): Deferred<BillQueryIntent?> =
    async {
         classifyHelper.extractBillIntent()
    }
