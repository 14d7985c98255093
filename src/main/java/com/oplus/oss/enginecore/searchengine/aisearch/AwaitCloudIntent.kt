/*
 * Waits for the extracted bill intent; failures are rethrown here.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import kotlinx.coroutines.Deferred

internal suspend fun awaitCloudIntent(deferredBillIntent: Deferred<BillQueryIntent?>): BillQueryIntent? = deferredBillIntent.await()
