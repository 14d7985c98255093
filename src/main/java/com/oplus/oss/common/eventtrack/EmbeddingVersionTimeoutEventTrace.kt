/*
 * Reports a timeout while fetching the embedding version, keyed by the given timestamp as a
 * decimal string, with a fixed reason label and the optional error text.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun embeddingVersionTimeoutEventTrace(timestamp: Long, errorInfo: String?) {
    val getEmbeddingVersionTimeoutErrorEvent = AIAskEvent.EmbeddingVersionTimeoutError(
        timestamp.toString(),
        "getEmbeddingVersionTimeout",
        errorInfo
    )
    DmpLog.debug(
        "AIAskEvent",
        "TraceEventTest GetEmbeddingVersionTimeoutEvent $getEmbeddingVersionTimeoutErrorEvent"
    )
    AIAskEvent.reportEvent(getEmbeddingVersionTimeoutErrorEvent)
}
