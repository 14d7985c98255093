/*
 * Completes a SearchEvent and reports it from a coroutine on eventScope. It gathers the non-empty
 * index state of each resource, writes that list, sessionId and the three sizes into the event
 * through its setters, and applies searchSource as the query type when it is set.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.eventtrack.util.IndexStateMonitorUtil
import com.oplus.oss.common.utils.DmpLog
import kotlinx.coroutines.launch

private const val TAG = "AIAskEvent"

internal fun AIAskEvent.Companion.searchEventTrace(
    resourceList: List<String>,
    searchEvent: AIAskEvent.SearchEvent,
    passSize: Int?,
    failSize: Int?,
    unreviewSize: Int?
) {
    eventScope.launch {
        val indexStateList = mutableListOf<CharSequence>()
        for (resource in resourceList) {
            val indexState = IndexStateMonitorUtil.getIndexState(resource)
            if (indexState.isNotEmpty()) {
                indexStateList.add(indexState)
            }
        }
        // Formats the list in brackets, so an empty resource list still yields "[]".
        val indexState = indexStateList.toString()
        searchEvent.setIndexState(indexState)
        searchEvent.setEmbeddingVersion(sessionId)
        searchEvent.setPassSize(passSize)
        searchEvent.setFailSize(failSize)
        searchEvent.setUnreviewSize(unreviewSize)

        if (searchSource.isNotEmpty()) {
            searchEvent.setQueryType(searchSource)
        }
        DmpLog.debug(TAG, "TraceEventTest searchEvent $searchEvent")
        reportEvent(searchEvent)
        // Cleared after reporting, so the source labels only this one search.
        searchSource = ""
    }
}
