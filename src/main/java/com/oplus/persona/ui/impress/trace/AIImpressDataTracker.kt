/*
 * Records analytics events for one page. Each public report method logs a debug message, turns
 * what the user clicked or saw into a list of PageTrackResource or additional-info objects, and
 * serialises that list to a JSON string. It then hands the string to sendCardEvent with a card
 * name and an action. sendCardEvent pins every event to the same page name and page id and passes
 * a closure to sendEvent. That closure is one of the private track functions in the companion, and
 * it writes the JSON into EventParams. The class holds no mutable state, and the companion exposes
 * one lazily built shared instance.
 */
package com.oplus.persona.ui.impress.trace

import com.oplus.persona.ability.dataadapt.trace.BaseDataTracker
import com.oplus.persona.ability.dataadapt.trace.BaseDataTracker.Companion.ResourceName
import com.oplus.persona.ability.dataadapt.trace.EventParams
import com.oplus.persona.ability.dataadapt.trace.PageTrackResource
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog

/**
 * Extends BaseDataTracker, which supplies sendEvent, createResource and createCustomResource;
 * every report method combines these with the two JSON helpers further down.
 */
class AIImpressDataTracker : BaseDataTracker() {

    /**
     * Reports a tap on select-all as a click on the delete card; the resource comes from
     * createCustomResource with the SELECT_ALL name rather than from a ResourceName entry.
     */
    fun reportSelectAllClick() {
        PsnLog.d(TAG, selectAllClickName)
        // The JSON is built before sendCardEvent, so the closure only captures a finished string;
        // each report method follows this order.
        val resource = toResourceJson(listOf(createCustomResource(SELECT_ALL)))
        // Trailing closure: it receives the EventParams and stores the JSON under click_resource
        // through trackSelectAllClick.
        sendCardEvent(CARD_NAME_DELETE_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackSelectAllClick(resource, eventParams)
        }
    }

    /**
     * Cancel on the delete card; reportDeleteConfirmCardCancel sends the same CANCEL resource
     * under the delete-confirm card name, so callers must pick the method that matches the card
     * shown.
     */
    fun reportCancelClick() {
        PsnLog.d(TAG, cancelClickName)
        val resource = toResourceJson(listOf(createResource(ResourceName.CANCEL)))
        sendCardEvent(CARD_NAME_DELETE_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackCancelClick(resource, eventParams)
        }
    }

    /**
     * Click on the update button of the update-impression card; number becomes the resource
     * position, so number 3 gives resourcePosition "3".
     */
    fun reportUpdateImpressionCardClick(number: Int) {
        // The message is handed over as a closure instead of a prepared string; the companion
        // holds one such closure per event.
        PsnLog.d(TAG) { updateImpressionCardClickMessage(number) }
        val resource = toResourceJson(listOf(PageTrackResource(resourceName = UPDATE, resourceType = BUTTON, resourcePosition = number.toString())))
        sendCardEvent(CARD_NAME_UPDATE_IMPRESSION_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackUpdateImpressionCardClick(resource, eventParams)
        }
    }

    /**
     * Cancel of select-all, also sent as a click on the delete card, with a custom
     * CANCEL_SELECT_ALL resource.
     */
    fun reportCancelSelectAll() {
        PsnLog.d(TAG, cancelSelectAllClickName)
        val resource = toResourceJson(listOf(createCustomResource(CANCEL_SELECT_ALL)))
        sendCardEvent(CARD_NAME_DELETE_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackCancelSelectAllClick(resource, eventParams)
        }
    }

    /**
     * Uses the same resource as reportUpdateImpressionCardClick but passes no action, so
     * sendCardEvent falls back to exposure and the track closure also writes exposure_type
     * card_in.
     */
    fun reportUpdateImpressionCardExposure(number: Int) {
        PsnLog.d(TAG) { updateImpressionCardExposureMessage(number) }
        val resource = toResourceJson(listOf(PageTrackResource(resourceName = UPDATE, resourceType = BUTTON, resourcePosition = number.toString())))
        sendCardEvent(CARD_NAME_UPDATE_IMPRESSION_CARD) { eventParams: EventParams ->
            trackUpdateImpressionCardExposure(resource, eventParams)
        }
    }

    /**
     * Clean button click, sent on the clean card with the CLEAN resource.
     */
    fun reportCleanClick() {
        PsnLog.d(TAG, cleanClickName)
        val resource = toResourceJson(listOf(createResource(ResourceName.CLEAN)))
        sendCardEvent(CARD_NAME_CLEAN_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackCleanClick(resource, eventParams)
        }
    }

    /**
     * Action defaults to TYPE_EXPOSURE, so every exposure report omits it and every click report
     * passes TYPE_CLICK explicitly; function is the step that fills EventParams.
     */
    fun sendCardEvent(
        cardName: String,
        action: String = TYPE_EXPOSURE,
        function: (EventParams) -> Unit
    ) {
        // Page name and page id are fixed here, so every event from this class is attributed to
        // the same page whatever card name is given.
        sendEvent(
            pageName = PAGE_AI_IMPRESSION,
            pageId = PAGE_AI_IMPRESSION_PAGE,
            cardName = cardName,
            action = action,
            function = function
        )
    }

    /**
     * Builds one resource per selected impression: a delete button with the title as position and
     * the id, as text, as impressionId.
     */
    fun reportDeleteClick(impressionIds: List<Long>, titles: List<String>) {
        PsnLog.d(TAG, { deleteClickMessage(impressionIds, titles) })
        // zip pairs ids and titles by index and stops at the shorter list. For example, ids [5, 7,
        // 9] with titles ["a", "b"] yield two resources and id 9 is left out, so both lists must
        // have the same length and order.
        val resourceList = impressionIds.zip(titles).map {
            PageTrackResource(
                resourceName = DELETE,
                resourceType = BUTTON,
                resourcePosition = it.second,
                impressionId = it.first.toString()
            )
        }
        val resource = toResourceJson(resourceList)
        sendCardEvent(CARD_NAME_DELETE_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackDeleteClick(resource, eventParams)
        }
    }

    /**
     * Builds the same per-item resource list as reportDeleteClick but sends it under the
     * delete-confirm card name.
     */
    fun reportDeleteConfirmCardClick(impressionIds: List<Long>, titles: List<String>) {
        // Unlike the delete-click log, this message contains only the two list sizes, not the ids
        // or titles.
        PsnLog.d(TAG) { deleteConfirmCardClickMessage(impressionIds, titles) }
        val resourceList = impressionIds.zip(titles).map {
            PageTrackResource(
                resourceName = DELETE,
                resourceType = BUTTON,
                resourcePosition = it.second,
                impressionId = it.first.toString()
            )
        }
        val resource = toResourceJson(resourceList)
        sendCardEvent(CARD_NAME_DELETE_CONFIRM_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackDeleteConfirmCardClick(resource, eventParams)
        }
    }

    /**
     * Cancel on the delete-confirm card; it sends the same CANCEL resource as reportCancelClick
     * under a different card name.
     */
    fun reportDeleteConfirmCardCancel() {
        PsnLog.d(TAG, deleteConfirmCardClickCancelName)
        val resource = toResourceJson(listOf(createResource(ResourceName.CANCEL)))
        sendCardEvent(CARD_NAME_DELETE_CONFIRM_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackDeleteConfirmCardClickCancel(resource, eventParams)
        }
    }

    /**
     * show true writes exposure_type card_in and false writes card_out; the resource list always
     * names both DELETE and CANCEL.
     */
    fun reportDeleteConfirmCardExposure(show: Boolean) {
        PsnLog.d(TAG) { deleteConfirmCardExposureMessage(show) }
        val resource = toResourceJson(listOf(createResource(ResourceName.DELETE), createResource(ResourceName.CANCEL)))
        sendCardEvent(CARD_NAME_DELETE_CONFIRM_CARD) { eventParams: EventParams ->
            trackDeleteConfirmCardExposure(show, resource, eventParams)
        }
    }

    /**
     * Back from the page is sent as a click on the menu card with the QUIT resource.
     */
    fun reportImpressPageBackClick() {
        PsnLog.d(TAG, impressPageBackClickName)
        val resource = toResourceJson(listOf(createResource(ResourceName.QUIT)))
        sendCardEvent(CARD_NAME_MENU_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackImpressPageBackClick(resource, eventParams)
        }
    }

    /**
     * Parameters arrive as (groups, ids) but are zipped as ids.zip(groups), so it.first is the id
     * and it.second the group; as with the delete reports, the shorter list sets the count.
     */
    fun reportInformationCardExposure(groups: List<String>, ids: List<Long>) {
        PsnLog.d(TAG) { informationCardExposureMessage(groups, ids) }
        // Only the position (the group) and impressionId are set; the other PageTrackResource
        // fields keep their defaults.
        val resourceList = ids.zip(groups).map {
            PageTrackResource(
                resourcePosition = it.second, impressionId = it.first.toString()
            )
        }
        val resource = toResourceJson(resourceList)
        sendCardEvent(CARD_NAME_INFORMATION_CARD) { eventParams: EventParams ->
            trackInformationCardExposure(resource, eventParams)
        }
    }

    /**
     * The resource is CLOSE, not CANCEL, even though the method and its log name say cancel.
     */
    fun reportInputCardCancelClick() {
        PsnLog.d(TAG, inputCardCancelClickName)
        val resource = toResourceJson(listOf(createResource(ResourceName.CLOSE)))
        sendCardEvent(CARD_NAME_INPUT_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackInputCardCancelClick(resource, eventParams)
        }
    }

    /**
     * Exposure of the input card: show selects card_in or card_out, and both FINISH and CANCEL are
     * always listed.
     */
    fun reportInputCardExposure(show: Boolean) {
        PsnLog.d(TAG) { inputCardExposureMessage(show) }
        val resource = toResourceJson(listOf(createResource(ResourceName.FINISH), createResource(ResourceName.CANCEL)))
        sendCardEvent(CARD_NAME_INPUT_CARD) { eventParams: EventParams ->
            trackInputCardExposure(show, resource, eventParams)
        }
    }

    /**
     * This finish click also sends additional_info, a one-element JSON list that holds the request
     * id with deleteCount left null.
     */
    fun reportInputFinishClick(requestId: String) {
        PsnLog.d(TAG) { inputCardFinishClickMessage(requestId) }
        val resource = toResourceJson(listOf(createResource(ResourceName.FINISH)))
        // The single info object carries requestId only; its Gson annotations name that field
        // "id".
        val additionalInfo = toAdditionalInfoJson(listOf(AIImpressTrackAdditionalInfo(requestId)))
        sendCardEvent(
            CARD_NAME_INPUT_FINISH_CARD,
            TYPE_CLICK
        ) { eventParams: EventParams ->
            trackInputCardFinishClick(resource, additionalInfo, eventParams)
        }
    }

    /**
     * show defaults to true, so a plain call reports card_in; pass false to report card_out.
     */
    fun reportInputErrorCardExposure(requestId: String, errorMsg: String, show: Boolean = true) {
        PsnLog.d(TAG) { inputErrorCardExposureMessage(requestId, errorMsg, show) }
        // Builds one resource from the error message and the TEXT constant using positional
        // arguments, so the argument order must match PageTrackResource's constructor.
        val resource = toResourceJson(listOf(PageTrackResource(null, errorMsg, null, TEXT)))
        val additionalInfo = toAdditionalInfoJson(listOf(AIImpressTrackAdditionalInfo(requestId)))
        sendCardEvent(CARD_NAME_INPUT_ERROR_CARD) { eventParams: EventParams ->
            trackInputErrorCardExposure(show, resource, additionalInfo, eventParams)
        }
    }

    /**
     * Pairs labelIds and positions by index with zip's transform form, which builds the resources
     * directly; if the lengths differ, the extra entries are dropped.
     */
    fun reportLabelCardExposure(labelIds: List<Int>, positions: List<Int>) {
        PsnLog.d(TAG) { labelCardExposureMessage(labelIds, positions) }
        // Positional arguments: the label id as text goes in the second slot, BUTTON in the fourth
        // and the position as text in the seventh.
        val resourceList = labelIds.zip(positions) { labelId, position ->
            PageTrackResource(
                null,
                labelId.toString(),
                null,
                BUTTON,
                null,
                null,
                position.toString()
            )
        }
        val resource = toResourceJson(resourceList)
        sendCardEvent(CARD_NAME_LABEL_CARD) { eventParams: EventParams ->
            trackLabelCardExposure(resource, eventParams)
        }
    }

    /**
     * Builds a single-label click with the same resource layout as reportLabelCardExposure, so a
     * label's click and exposure carry the same id and position values.
     */
    fun reportLabelClick(labelId: Int, position: Int) {
        PsnLog.d(TAG) { labelClickMessage(labelId, position) }
        val resourceList = listOf(
            PageTrackResource(
                null,
                labelId.toString(),
                null,
                BUTTON,
                null,
                null,
                position.toString()
            )
        )
        val resource = toResourceJson(resourceList)
        sendCardEvent(CARD_NAME_LABEL_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackLabelClick(resource, eventParams)
        }
    }

    /**
     * Page-level exposure with no resource JSON: it writes page_in or page_out, the mapped
     * front-session value and, on page_out, the duration.
     */
    fun reportMainPageExposure(enterId: String, show: Boolean = true, duration: Long? = null) {
        PsnLog.d(TAG) { mainPageExposureMessage(enterId, show, duration) }
        // Maps three known enterId values to front page names; any other enterId gives an empty
        // frontName.
        val frontName = when (enterId) {
            "com.oplus.aimemory" -> PAGE_AIMEMORY_MAINPAGE
            "persona.setting" -> PAGE_SETTING_MAINPAGE
            "com.heytap.speechassist" -> PAGE_XIAOBUPRO_MAINPAGE
            else -> ""
        }
        // When show is true, duration is ignored and exposure_duration is set to an empty string.
        // When show is false, duration is written as text, so a null duration becomes "null"
        // through the string template.
        sendCardEvent(CARD_NAME_MAIN_PAGE) { eventParams: EventParams ->
            trackMainPageExposure(show, frontName, duration, eventParams)
        }
    }

    /**
     * Serialises the list with the shared toJson extension; in this class only
     * reportInputFinishClick and reportInputErrorCardExposure call it.
     */
    fun toAdditionalInfoJson(infos: List<AIImpressTrackAdditionalInfo>): String {
        return infos.toJson()
    }

    /**
     * Every report except reportMainPageExposure passes its resources through this before sending.
     */
    fun toResourceJson(resources: List<PageTrackResource>): String {
        return resources.toJson()
    }

    /**
     * Add-info button click, sent on its own card with the ADD resource.
     */
    fun reportAddInfoClick() {
        PsnLog.d(TAG, addInfoClickName)
        val resource = toResourceJson(listOf(createResource(ResourceName.ADD)))
        sendCardEvent(CARD_NAME_ADD_INFO_CARD, TYPE_CLICK) { eventParams: EventParams ->
            trackAddInfoClick(resource, eventParams)
        }
    }

    /**
     * Holds the page and card names, the EventParams keys, the log-message closures and the track
     * closures; all are vals, so none is reassigned after initialisation.
     */
    companion object {

        /**
         * The first two page values go into every event through sendCardEvent; the next three are
         * used only as front-page values by reportMainPageExposure.
         */
        private const val PAGE_AI_IMPRESSION = "AIImpression"
        private const val PAGE_AI_IMPRESSION_PAGE = "AIImpressionPage"
        private const val PAGE_AIMEMORY_MAINPAGE = "aimemory_001001"
        private const val PAGE_SETTING_MAINPAGE = "settingPage"
        private const val PAGE_XIAOBUPRO_MAINPAGE = "xiaobupro_001001"

        /**
         * Card names passed as cardName. Several reports share one card: select-all, cancel,
         * cancel-select-all and delete all use CARD_NAME_DELETE_CARD.
         */
        private const val CARD_NAME_ADD_INFO_CARD = "addInfoCard"
        private const val CARD_NAME_CLEAN_CARD = "cleanCard"
        private const val CARD_NAME_DELETE_CARD = "deleteCard"
        private const val CARD_NAME_DELETE_CONFIRM_CARD = "deleteConfirmCard"
        private const val CARD_NAME_MENU_CARD = "menuCard"
        private const val CARD_NAME_MAIN_PAGE = ""
        private const val CARD_NAME_UPDATE_IMPRESSION_CARD = "updateImpressionCard"
        private const val CARD_NAME_INFORMATION_CARD = "InformationCard"
        private const val CARD_NAME_INPUT_CARD = "inputCard"
        private const val CARD_NAME_INPUT_FINISH_CARD = "inputFinishCard"
        private const val CARD_NAME_INPUT_ERROR_CARD = "inputErrorCard"
        private const val CARD_NAME_LABEL_CARD = "labelCard"

        /**
         * Kotlin lazy, in its default synchronized mode, creates the tracker on the first read of
         * instance and returns the same object afterwards; the constructor stays public, so other
         * instances can still be created.
         */
        private val instanceLazy = lazy {
            createInstance()
        }
        val instance by instanceLazy
        private fun createInstance(): AIImpressDataTracker {
            return AIImpressDataTracker()
        }

        /**
         * Log tag for every PsnLog.d call in this class.
         */
        private const val TAG = "ai.engine.business.impress.AIImpressDataTracker"

        /**
         * Action strings; exposure is the default in sendCardEvent.
         */
        private const val TYPE_CLICK = "click"
        private const val TYPE_EXPOSURE = "exposure"

        /**
         * Names for custom resources and for PageTrackResource objects built directly, as opposed
         * to the ResourceName entries passed to createResource.
         */
        private const val SELECT_ALL = "selectAll"
        private const val CANCEL_SELECT_ALL = "cancelSelectAll"
        private const val DELETE = "delete"
        private const val BUTTON = "button"
        private const val UPDATE = "update"

        private const val TEXT = "text"

        /**
         * Each log message is a closure. The no-argument ones are passed straight to PsnLog.d, and
         * the parameterised ones are called inside a closure with the method's arguments.
         */
        val selectAllClickName = { "traceSelectAllClick" }
        val cancelClickName = { "traceCancelClick" }
        val cancelSelectAllClickName = { "traceCancelSelectAllClick" }
        val cleanClickName = { "traceCleanClick" }
        val deleteClickMessage: (List<Long>, List<String>) -> String = { impressionIds: List<Long>, titles: List<String> ->
            "traceDeleteClick: impressionIds=$impressionIds, titles=$titles"
        }
        val updateImpressionCardClickMessage: (Int) -> String = { number: Int ->
            "traceUpdateImpressionCardClick number: $number"
        }
        /**
         * Logs only counts: three ids and three titles give "deleteCount: 3, titles: 3".
         */
        val deleteConfirmCardClickMessage: (List<Long>, List<String>) -> String = { impressionIds: List<Long>, titles: List<String> ->
            "traceDeleteConfirmCardClick deleteCount: ${impressionIds.size}, titles: ${titles.size}"
        }
        val deleteConfirmCardClickCancelName = { "traceDeleteConfirmCardClickCancel" }
        val deleteConfirmCardExposureMessage: (Boolean) -> String = { show: Boolean ->
            "traceDeleteConfirmCardExposure show: $show"
        }
        val impressPageBackClickName = { "traceImpressPageBackClick" }
        val updateImpressionCardExposureMessage: (Int) -> String = { number: Int ->
            "traceUpdateImpressionCardExposure number: $number"
        }
        val addInfoClickName = { "traceAddInfoClick" }
        val informationCardExposureMessage: (List<String>, List<Long>) -> String = { groups: List<String>, ids: List<Long> ->
            "traceInformationCardExposure groups:$groups ids:$ids"
        }
        val inputCardCancelClickName = { "traceInputCardCancelClick" }
        val inputCardExposureMessage: (Boolean) -> String = { show: Boolean ->
            "traceInputCardExposure show: $show"
        }
        val inputCardFinishClickMessage: (String) -> String = { requestId: String ->
            "traceInputCardFinishClick requestId: $requestId"
        }
        val inputErrorCardExposureMessage: (String, String, Boolean) -> String = { requestId: String, errorMsg: String, show: Boolean ->
            "traceInputErrorCardExposure requestId:$requestId errorMsg:$errorMsg show:$show"
        }
        val labelCardExposureMessage: (List<Int>, List<Int>) -> String = { labelIds: List<Int>, positions: List<Int> ->
            "traceLabelCardExposure labelIds:$labelIds positions:$positions"
        }
        val labelClickMessage: (Int, Int) -> String = { labelId: Int, position: Int ->
            "traceLabelClick: labelId=$labelId, position=$position"
        }
        val mainPageExposureMessage: (String, Boolean, Long?) -> String = { enterId: String, show: Boolean, duration: Long? ->
            "traceMainPageExposure enterId：$enterId show: $show duration: $duration"
        }

        /**
         * Keys written into EventParams. Click events use click_resource and exposure events use
         * exposure_type and resource_list. exposure_duration and front_session_enter_id appear
         * only in the main-page event, and additional_info only in the input-finish and
         * input-error events.
         */
        private const val KEY_CLICK_RESOURCE = "click_resource"
        private const val KEY_RESOURCE_LIST = "resource_list"
        private const val KEY_EXPOSURE_TYPE = "exposure_type"
        private const val KEY_EXPOSURE_DURATION = "exposure_duration"
        private const val KEY_FRONT_SESSION_ENTER_ID = "front_session_enter_id"
        private const val KEY_ADDITIONAL_INFO = "additional_info"

        /**
         * Each click closure stores the resource JSON under click_resource; the "$resource"
         * template yields the same string.
         */
        private val trackSelectAllClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackCancelClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackCancelSelectAllClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackCleanClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackDeleteClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackUpdateImpressionCardClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackDeleteConfirmCardClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }


        private val trackDeleteConfirmCardClickCancel: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        /**
         * Exposure closures that take a show flag map true to card_in and false to card_out, then
         * store the resource list.
         */
        private val trackDeleteConfirmCardExposure: (Boolean, String, EventParams) -> Unit = { show: Boolean, resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, if(show) "card_in" else "card_out")
            eventParams.putParam(KEY_RESOURCE_LIST, "$resource")
        }

        private val trackImpressPageBackClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        /**
         * The information, update-impression and label exposures always write card_in; they cannot
         * report card_out.
         */
        private val trackInformationCardExposure: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, "card_in")
            eventParams.putParam(KEY_RESOURCE_LIST, "$resource")
        }

        private val trackUpdateImpressionCardExposure: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, "card_in")
            eventParams.putParam(KEY_RESOURCE_LIST, "$resource")
        }

        private val trackAddInfoClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackInputCardCancelClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        private val trackInputCardExposure: (Boolean, String, EventParams) -> Unit = { show: Boolean, resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, if(show) "card_in" else "card_out")
            eventParams.putParam(KEY_RESOURCE_LIST, "$resource")
        }

        /**
         * The only click closure that writes additional_info alongside click_resource.
         */
        private val trackInputCardFinishClick: (String, String, EventParams) -> Unit = { resource: String, additionalInfo: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
            eventParams.putParam(KEY_ADDITIONAL_INFO, "$additionalInfo")
        }

        /**
         * Writes three keys: exposure_type from show, resource_list and additional_info.
         */
        private val trackInputErrorCardExposure: (Boolean, String, String, EventParams) -> Unit = { show: Boolean, resource: String, additionalInfo: String, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, if(show) "card_in" else "card_out")
            eventParams.putParam(KEY_RESOURCE_LIST, "$resource")
            eventParams.putParam(KEY_ADDITIONAL_INFO, "$additionalInfo")
        }

        private val trackLabelCardExposure: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, "card_in")
            eventParams.putParam(KEY_RESOURCE_LIST, "$resource")
        }

        private val trackLabelClick: (String, EventParams) -> Unit = { resource: String, eventParams: EventParams ->
            eventParams.putParam(KEY_CLICK_RESOURCE, "$resource")
        }

        /**
         * The only closure that writes page_in or page_out instead of card values, and the only
         * one that writes no resource JSON.
         */
        private val trackMainPageExposure: (Boolean, String, Long?, EventParams) -> Unit = { show: Boolean, front: String, duration: Long?, eventParams: EventParams ->
            eventParams.putParam(KEY_EXPOSURE_TYPE, if (show) "page_in" else "page_out")
            eventParams.putParam(KEY_FRONT_SESSION_ENTER_ID, front)
            eventParams.putParam(KEY_EXPOSURE_DURATION, if (show) "" else "$duration")
        }
    }
}
