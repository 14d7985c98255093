/*
 * Logs a caller-built embedding event at debug level, then reports it unchanged.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog

internal suspend fun embeddingEventTrace(embeddingEvent: AIAskEvent.EmbeddingEvent) {
    DmpLog.debug("AIAskEvent", "TraceEventTest embeddingEvent $embeddingEvent")
    AIAskEvent.reportEvent(embeddingEvent)
}
