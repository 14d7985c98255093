/*
 * Suspends until bill classification finishes, returning its possibly null result.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import kotlinx.coroutines.Deferred

internal suspend fun awaitBillClassifyResultRaw(deferredBillClassifyResult: Deferred<Boolean?>): Boolean? =
    deferredBillClassifyResult.await()
