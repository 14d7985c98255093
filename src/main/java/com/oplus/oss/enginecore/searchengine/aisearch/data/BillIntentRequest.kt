/*
 * Request body for bill intent parsing, serialized with Gson field names. Only chatSessionID,
 * query and requestID have no defaults. The companion create fills those from a query and its id
 * and leaves the other fields at their defaults: the version code, empty chat histories and
 * chunks, the bill collection entrance, the aisearch source, no recommendation and round 0.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * 账单意图解析请求数据类
 */
data class BillIntentRequest(
    @SerializedName("apkVersionCode")
    val apkVersionCode: Long = 16001150L,

    @SerializedName("chatHistories")
    val chatHistories: List<Any> = emptyList(),

    @SerializedName("chatSessionID")
    val chatSessionID: String,

    @SerializedName("chunks")
    val chunks: List<Any> = emptyList(),

    @SerializedName("entranceType")
    val entranceType: String = BillIntentRequestConstants.ENTRANCE_TYPE_BILL_COLLECTION,

    @SerializedName("source")
    val source: String = BillIntentRequestConstants.SOURCE_AI_SEARCH,

    @SerializedName("needRecommend")
    val needRecommend: Boolean = false,

    @SerializedName("query")
    val query: String,

    @SerializedName("requestID")
    val requestID: String,

    @SerializedName("round")
    val round: Int = 0
) {
    companion object {
        /**
         * 创建账单意图请求对象
         * chatSessionID 为 queryId 加 "-default" 后缀，requestID 为 queryId
         */
        fun create(query: String, queryId: String): BillIntentRequest {
            // For example, queryId "q1" gives requestID "q1" and chatSessionID "q1-default", so
            // one id ties the request to its session.
            return BillIntentRequest(
                chatSessionID = queryId + "-default",
                query = query,
                requestID = queryId
            )
        }
    }
}
