/*
 * Runs the query through doDataMask in a session keyed on queryId, builds and reports a gallery
 * fallback event, then clears that session.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager

fun aiAskGalleryFallbackEventTrace(
    queryId: String,
    query: String,
    timestamp: String,
    referenceSize: Int,
    duration: Long
) {
    val traceId = queryId + "event-trace"
    val dataMaskManager = DataMaskManager.getInstance()
    val unmaskendQuery = dataMaskManager.doDataMask(traceId, query, true)
    val event = AIAskEvent.AIAskGalleryFallbackEvent(
        unmaskendQuery,
        queryId,
        timestamp,
        referenceSize,
        duration
    )
    DmpLog.debug("AIAskEvent", "TraceEventTest galleryFallbackEvent $event")
    AIAskEvent.reportEvent(event)
    // Cleared only after reporting, since the event already holds the processed query.
    dataMaskManager.clearSession(traceId)
}
