/*
 * Reports a query classification timeout for the given query ID, with a fixed reason label and the
 * optional error text, after logging it at debug level.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun classifyQueryErrorEventTrace(queryID: String, errorInfo: String?) {
    val classifyQueryTimeoutErrorEvent = AIAskEvent.ClassifyQueryTimeoutError(
        queryID,
        "classifyQueryTimeout",
        errorInfo,
    )
    DmpLog.debug(
        "AIAskEvent",
        "TraceEventTest classifyQueryEvent $classifyQueryTimeoutErrorEvent"
    )
    AIAskEvent.reportEvent(classifyQueryTimeoutErrorEvent)
}
