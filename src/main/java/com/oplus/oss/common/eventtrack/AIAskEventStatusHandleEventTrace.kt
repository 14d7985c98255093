/*
 * Reports a StatusHandleEvent for a card type and status from a coroutine on eventScope, putting
 * the current queryScope in its queryId field.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog
import kotlinx.coroutines.launch

private const val TAG = "AIAskEvent"

internal fun AIAskEvent.Companion.statusHandleEventTrace(cardType: String, cardStatus: String) {
    eventScope.launch {
        val traceEvent = AIAskEvent.StatusHandleEvent(getQueryScope(), cardType, cardStatus)
        DmpLog.debug(TAG, "TraceEventTest statusHandleEvent: $traceEvent")
        reportEvent(traceEvent)
    }
}
