/*
 * Builds and reports the search event for one mix search from a coroutine on eventScope. It
 * records the request's resource and index state, the result cursor's row count as referenceSize,
 * and the duration. The event is tagged with aiAskType "mixSearchV2" and with sessionId as its
 * embedding version.
 */
package com.oplus.oss.common.eventtrack

import android.database.Cursor
import android.os.Bundle
import com.oplus.oss.common.eventtrack.util.IndexStateMonitorUtil
import com.oplus.oss.common.utils.DmpLog
import kotlinx.coroutines.launch

private const val TAG = "AIAskEvent"

internal fun AIAskEvent.Companion.searchEventTraceForMixSearch(
    searchResult: Bundle,
    cursor: Cursor?,
    duration: Long,
    queryId: String
) {
    eventScope.launch {
        val resource = searchResult.getString("resource") ?: ""
        val indexState = IndexStateMonitorUtil.getIndexState(resource)
        val rag = mutableListOf<AIAskEvent.RagInfo>()
        val cursorSize: Int
        val searchErrMsg: String
        // A null cursor is still reported, with zero references and an error message, rather than
        // being skipped.
        if (cursor == null) {
            cursorSize = 0
            searchErrMsg = "mix search cursor is null"
        } else {
            cursorSize = cursor.count
            searchErrMsg = ""
        }
        rag.add(AIAskEvent.RagInfo(resource, duration, cursorSize, searchErrMsg))
        val traceEvent = AIAskEvent.SearchEvent(
            queryId,
            duration.toString(),
            rag.toString(),
            "mixSearchV2",
            indexState,
            sessionId
        )
        DmpLog.debug(TAG, "TraceEventTest searchEvent $traceEvent")
        reportEvent(traceEvent)
        queryIdThreadLocal.set("")
    }
}
