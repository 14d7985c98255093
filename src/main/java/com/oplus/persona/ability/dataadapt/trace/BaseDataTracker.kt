package com.oplus.persona.ability.dataadapt.trace

/**
 * Base of the persona trackers: sends one event through OplusTrack.
 */
abstract class BaseDataTracker {
    protected open val logTag: String = "persona"

    fun trackCommon(eventId: String?, params: Map<String, String>) = trackCommonBody(eventId, logTag, params)
}

/** Readies the tracking session of the persona process. */
object TraceReporter {
    fun init() = TrackingSessionManager.refreshLanguage()
}
