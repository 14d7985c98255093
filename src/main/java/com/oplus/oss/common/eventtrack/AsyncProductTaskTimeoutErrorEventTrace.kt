/*
 * Builds an async product task timeout error event from eventTag, a fixed reason label and the
 * optional error text, logs it, then reports it.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun asyncProductTaskTimeoutErrorEventTrace(errorInfo: String?) {
    val asyncProductTaskTimeoutErrorEvent = AIAskEvent.AsyncProductTaskTimeoutError(
        eventTag,
        "AsyncProductTaskTimeout", errorInfo,
    )
    DmpLog.debug(
        "AIAskEvent",
        "TraceEventTest AsyncProductTask $asyncProductTaskTimeoutErrorEvent"
    )
    AIAskEvent.reportEvent(asyncProductTaskTimeoutErrorEvent)
}
