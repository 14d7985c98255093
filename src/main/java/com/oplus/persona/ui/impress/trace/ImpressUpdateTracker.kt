/*
 * Turns actions on the impression update page into analytics events. Each public trace method
 * writes a debug log line and builds a list of PageTrackResource entries for the buttons, switches
 * or text involved. It turns that list into JSON with toJson and passes it to trackCard, which
 * calls the inherited sendEvent with a fixed page pair. Click and long-press events put the list
 * under click_resource, and exposure events put it under resource_list together with
 * exposure_type. getInstance gives one lazily built object that callers can share, and the class
 * declares no mutable fields.
 */
package com.oplus.persona.ui.impress.trace

import com.oplus.persona.ability.dataadapt.trace.BaseDataTracker
import com.oplus.persona.ability.dataadapt.trace.BaseDataTracker.Companion.ResourceName
import com.oplus.persona.ability.dataadapt.trace.EventParams
import com.oplus.persona.ability.dataadapt.trace.PageTrackResource
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog

/**
 * A single shared tracker; every event is sent under page AIImpression / UpdateImpressionPage.
 */
class ImpressUpdateTracker : BaseDataTracker() {

    companion object {
        /**
         * Log tag passed to every PsnLog.d call in this class.
         */
        private const val TAG = "ai.engine.business.impress.UpdateImpressDataTracker"

        /**
         * lazy uses synchronized initialisation by default, so only one instance is ever built.
         */
        private val instanceLazy = lazy { ImpressUpdateTracker() }
        fun getInstance(): ImpressUpdateTracker {
            return instanceLazy.value // 延迟初始化
        }
    }

    /**
     * eventType defaults to "exposure"; click methods pass "click" explicitly.
     */
    private fun trackCard(
        card: String,
        eventType: String = "exposure",
        block: EventParams.() -> Unit
    ) {
        // block is handed over without being invoked here, so the putParam calls inside it run
        // only when sendEvent applies it.
        sendEvent(
            "AIImpression",
            "UpdateImpressionPage",
            card,
            eventType,
            block
        )
    }

    /**
     * 删除卡片确认按钮点击
     */
    fun traceDeleteConfirmCard(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceDeleteConfirmCardClick impressionId: $id, resourceDesc: $resourceDesc" }
        // The resource is built by hand rather than with createResource, so the impression id and
        // description go with the delete button; for example, id 42 is sent as "42".
        val data = listOf(
            PageTrackResource(
                resourceType = "button",
                resourceName = "delete",
                impressionId = id.toString(),
                resourceDesc = resourceDesc
            )
        )
        // The explicit "click" overrides the "exposure" default in trackCard.
        trackCard("deleteConfirmCard", "click") {
            // Click events send one resource under click_resource; exposure events send
            // resource_list together with exposure_type.
            putParam("click_resource", data.toJson())
        }
    }

    /**
     * 删除卡片取消按钮点击
     */
    fun traceDeleteConfirmCardCancel() {
        PsnLog.d(TAG) { "traceDeleteConfirmCardClickCancel" }
        // No impression id or description is passed here, unlike the confirm click in
        // traceDeleteConfirmCard.
        val data = listOf(createResource(ResourceName.CANCEL))
        // Uses the same card and event type as the confirm click, so a delete click and a cancel
        // click differ only in the resource inside click_resource.
        trackCard("deleteConfirmCard", "click") {
            putParam("click_resource", data.toJson())
        }
    }

    /**
     * 删除卡片曝光
     */
    fun traceDeleteConfirmCardExposure(show: Boolean) {
        PsnLog.d(TAG) { "traceDeleteConfirmCardExposure show: $show" }
        // Lists both dialog buttons, delete first and then cancel, whether the card is shown or
        // hidden.
        val data = listOf(createResource(ResourceName.DELETE), createResource(ResourceName.CANCEL))
        // No eventType is passed, so this event goes out as "exposure".
        trackCard("deleteConfirmCard") {
            // Passing false reports the card leaving view ("card_out").
            putParam("exposure_type", if (show) "card_in" else "card_out")
            putParam("resource_list", data.toJson())
        }
    }

    /**
     * 卡片内删除性格
     */
    fun traceDeleteImpress(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceDeleteImpress impressionId:$id resourceDesc:$resourceDesc" }
        val data = listOf(
            PageTrackResource(
                resourceType = "button",
                resourceName = "delete",
                impressionId = id.toString(),
                resourceDesc = resourceDesc
            )
        )
        // Carries the same button resource as traceDeleteConfirmCard, but under
        // InformationFeedbackCard, so the two kinds of delete differ only by card name.
        trackCard("InformationFeedbackCard", "click") {
            putParam("click_resource", data.toJson())
        }
    }

    /**
     * 卡片内喜欢性格
     */
    fun traceLikeImpress(id: Long, resourceDesc: String, like: Boolean) {
        PsnLog.d(TAG) { "traceLikeImpress impressionId:$id resourceDesc:$resourceDesc isLike:$like" }
        // The like flag becomes resourceStatus: true gives "on" and false gives "off".
        val value = if (like) "on" else "off"
        val data = listOf(
            PageTrackResource(
                resourceType = "switch",
                resourceName = "like",
                resourceStatus = value,
                impressionId = id.toString(),
                resourceDesc = resourceDesc
            )
        )
        trackCard("InformationFeedbackCard", "click") {
            putParam("click_resource", data.toJson())
        }
    }

    /**
     * 列表曝光
     */
    fun traceListExposure(
        impressionIds: List<Long>,
        resourceDescs: List<String>,
        likes: List<Boolean>?,
        show: Boolean
    ) {
        PsnLog.d(TAG) { "traceListExposure size:${impressionIds.size} show:$show" }
        // Collects every reported impression into one list, so the whole list goes out as a single
        // event.
        val data = mutableListOf<PageTrackResource>()
        // Only as many impressions as have both an id and a description are reported. For example,
        // 3 ids and 2 descriptions give 2 impressions.
        val size = minOf(impressionIds.size, resourceDescs.size)
        // A null likes list reports every impression as "off", and so do missing entries when the
        // list is shorter.
        val likeList = likes ?: List(size) { false }
        (0 until size).forEach {
            // This index is valid because size never exceeds impressionIds.size.
            val id = impressionIds[it]
            // it is always below resourceDescs.size, because size is capped by that list.
            val content = if (it in resourceDescs.indices) resourceDescs[it] else ""
            // For example, likes [true] with size 2 gives "on" for the first impression and "off"
            // for the second.
            val like = likeList.getOrElse(it) { false }
            val likeValue = if (like) "on" else "off"
            // Each impression adds two resources, the like switch then the delete button, so 2
            // impressions give 4 entries.
            data.add(
                PageTrackResource(
                    resourceType = "switch",
                    resourceName = "like",
                    resourceStatus = likeValue,
                    impressionId = id.toString(),
                    resourceDesc = content
                )
            )
            data.add(
                PageTrackResource(
                    resourceType = "button",
                    resourceName = "delete",
                    impressionId = id.toString(),
                    resourceDesc = content
                )
            )
        }
        // Sent once with all entries, not once per impression. With size 0, resource_list is an
        // empty list.
        trackCard("InformationFeedbackCard") {
            // show false reports "card_out" with the same resource_list.
            putParam("exposure_type", if (show) "card_in" else "card_out")
            putParam("resource_list", data.toJson())
        }
    }

    /**
     * 性格点击
     */
    fun traceImpressClick(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceImpressClick impressionId:$id" }
        // impressResource gives the same "text" resource for clicks, exposures and long presses.
        val data = listOf(impressResource(id, resourceDesc))
        trackCard("InformationFeedbackCard", "click") {
            putParam("click_resource", data.toJson())
        }
    }

    /**
     * 性格曝光
     */
    fun traceImpressExposure(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceImpressExposure impressionId:$id" }
        val data = listOf(impressResource(id, resourceDesc))
        trackCard("InformationFeedbackCard") {
            // Always "card_in", because this method has no flag for a card leaving view.
            putParam("exposure_type", "card_in")
            putParam("resource_list", data.toJson())
        }
    }

    /**
     * 性格长按
     */
    fun traceImpressLongPress(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceImpressLongPress impressionId:$id" }
        val data = listOf(impressResource(id, resourceDesc))
        // The event type is "long_press", but the resource still goes under click_resource, as it
        // does for clicks.
        trackCard("InformationFeedbackCard", "long_press") {
            putParam("click_resource", data.toJson())
        }
    }

    /**
     * A shared builder for the three single-impression events, so their resource fields match and
     * they differ only in event type and parameter key.
     */
    private fun impressResource(id: Long, resourceDesc: String) = PageTrackResource(
        resourceType = "text",
        resourceName = "impression",
        impressionId = id.toString(),
        resourceDesc = resourceDesc
    )

    /**
     * 网络未连接卡片
     */
    fun traceNetworkCardExposure(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceNetworkCardExposure" }
        // These resources carry no click_type, unlike the other cards.
        val data = listOf(
            PageTrackResource(
                resourceDesc = resourceDesc,
                resourceName = "networkNotConnection",
                impressionId = id.toString()
            ), PageTrackResource(
                resourceDesc = resourceDesc,
                resourceName = "setting",
                impressionId = id.toString()
            )

        )
        // No eventType is passed, so this is an exposure event listing both the message entry and
        // the setting entry.
        trackCard("networkNotConnectionCard") {
            // This card only reports "card_in"; it has no "card_out" event.
            putParam("exposure_type", "card_in")
            putParam("resource_list", data.toJson())
        }
    }

    /**
     * 网络未连接卡片-打开设置点击
     */
    fun traceSettingClick(id: Long, resourceDesc: String) {
        PsnLog.d(TAG) { "traceSettingClick" }
        // Reports only the setting entry, which matches the second resource in the exposure list
        // of traceNetworkCardExposure.
        val data = listOf(
            PageTrackResource(
                resourceDesc = resourceDesc,
                resourceName = "setting",
                impressionId = id.toString()
            )
        )
        // Uses the same card name as traceNetworkCardExposure, with "click" as the event type.
        trackCard("networkNotConnectionCard", "click") {
            putParam("click_resource", data.toJson())
        }
    }
}
