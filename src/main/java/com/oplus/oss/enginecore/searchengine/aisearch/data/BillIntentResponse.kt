/*
 * Holds the response to a bill intent request as a Gson-mapped data class, where each property is
 * bound to a JSON key through SerializedName. The JSON keys mix camelCase (chatSessionID) with
 * snake_case (need_rag, search_query, user_intent).
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName
import com.oplus.oss.enginecore.searchengine.aisearch.BillCondition

/**
 * Only code must be passed when this is built from Kotlin. The other properties have defaults:
 * needRag is true, the numeric fields are 0 and the rest are null. billIdentifyResult holds
 * BillCondition items, and userIntent is an untyped map.
 */
data class BillIntentResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("round") val round: Int = 0,
    @SerializedName("chatSessionID") val chatSessionID: String? = null,
    @SerializedName("need_rag") val needRag: Boolean = true,
    @SerializedName("requestHistorySize") val requestHistorySize: Int = 0,
    @SerializedName("search_query") val searchQuery: String? = null,
    @SerializedName("receiveTime") val receiveTime: Long = 0,
    @SerializedName("responseTime") val responseTime: Long = 0,
    @SerializedName("queryClass") val queryClass: String? = null,
    
    @SerializedName("billIdentifyResult") val billIdentifyResult: List<BillCondition>? = null,
    @SerializedName("entranceType") val entranceType: String? = null,
    @SerializedName("mindmapClass") val mindmapClass: String? = null,
    @SerializedName("extParams") val extParams: String? = null,
    @SerializedName("user_intent") val userIntent: Map<String, Any>? = null,
    @SerializedName("requestID") val requestID: String? = null
)
