package com.oplus.persona.ability.dataadapt.trace

/**
 * Base of the persona trackers: sends one event through OplusTrack.
 */
abstract class BaseDataTracker {
    protected open val logTag: String = "persona"

    fun trackCommon(eventId: String?, params: Map<String, String>) = trackCommonBody(eventId, logTag, params)

    /**
     * One page event: action ("click", "exposure") is the event id; the page, page id and card
     * names go with the parameters that function puts in.
     */
    fun sendEvent(pageName: String, pageId: String, cardName: String, action: String, function: (EventParams) -> Unit) {
        val eventParams = EventParams()
        eventParams.putParam("page_name", pageName)
        eventParams.putParam("page_id", pageId)
        eventParams.putParam("card_name", cardName)
        function(eventParams)
        trackCommon(action, eventParams.build())
    }

    /** A button resource of the predefined names. */
    fun createResource(name: ResourceName): PageTrackResource = createCustomResource(name.value)

    /** A button resource named name. */
    fun createCustomResource(name: String): PageTrackResource =
        PageTrackResource(resourceName = name, resourceType = "button")

    companion object {
        enum class ResourceName(val value: String) {
            AGREE("agree"),
            DISAGREE("disagree"),
            CANCEL("cancel"),
            CLEAN("clean"),
            DELETE("delete"),
            QUIT("quit"),
            CLOSE("close"),
            FINISH("finish"),
            ADD("add")
        }
    }
}

/** Readies the tracking session of the persona process. */
object TraceReporter {
    fun init() = TrackingSessionManager.refreshLanguage()
}
