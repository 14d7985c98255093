/*
 * Wraps queryID and errorInfo, with the fixed string aiAskTimeout, in a timeout error event, then
 * logs and reports it.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

fun aiAskTimeoutErrorEventTrace(queryID: String, errorInfo: String) {
    val event = AIAskEvent.AIAskTimeoutError(
        queryID,
        "aiAskTimeout",
        errorInfo
    )
    DmpLog.debug("AIAskEvent", "TraceEventTest aiAskTimeoutEvent $event")
    AIAskEvent.reportEvent(event)
}
