/*
 * Reports an embedding keyword search timeout as an error event built from eventTag, a fixed
 * reason label and the optional error text, and logs it before reporting.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun embeddingSearchKeywordTimeoutErrorEventTrace(errorInfo: String?) {
    val embeddingSearchKeywordTimeoutErrorEvent =
        AIAskEvent.EmbeddingSearchKeywordTimeoutError(
            eventTag,
            "embeddingSearchKeywordTimeout",
            errorInfo
        )
    DmpLog.debug(
        "AIAskEvent",
        "TraceEventTest embeddingSearchKeywordTimeoutEvent $embeddingSearchKeywordTimeoutErrorEvent"
    )
    AIAskEvent.reportEvent(embeddingSearchKeywordTimeoutErrorEvent)
}
