/*
 * Waits for all external searches, keeping non-null cursors in list order; one failure makes the
 * whole wait throw.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.bypasssearch.SearchResultCursor
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

internal suspend fun exSearchResult(
    exDeferredResult: List<Deferred<SearchResultCursor?>>
): List<SearchResultCursor> = exDeferredResult.awaitAll().filterNotNull()
