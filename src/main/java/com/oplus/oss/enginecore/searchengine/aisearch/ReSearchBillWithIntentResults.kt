/*
 * Starts one re-search on IO for each bill condition in the cloud intent, all running
 * concurrently, and passes each its index. It then waits for all of them and keeps the non-null
 * results in condition order. If any child throws, awaitAll fails the whole call.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.reSearchBillWithIntentResults(
    cloudIntent: BillQueryIntent,
    work: AiAskWork
): List<AiAskWork.SingleIntentSearchResult> {
    return cloudIntent.billsResult.mapIndexed { index, condition ->
        async(Dispatchers.IO) {
            work.invokeReSearchIntent(condition, index, cloudIntent)
        }
    }.awaitAll().filterNotNull()
}
