package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

fun aiAskNoResultReasonEventTrace(queryID: String, errorType: String, errorInfo: String) {
    // An empty queryID falls back to eventTag; any other value, even whitespace, is kept.
    val sessionId = if (queryID.isEmpty()) eventTag else queryID
    val event = AIAskEvent.AINotResultReasonError(
        sessionId,
        errorType,
        errorInfo
    )
    DmpLog.debug("AIAskEvent", "TraceEventTest aiNotResultReasonErrorEvent $event")
    AIAskEvent.reportEvent(event)
}
