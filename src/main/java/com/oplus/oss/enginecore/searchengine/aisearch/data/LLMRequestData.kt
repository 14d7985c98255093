@file:JvmName("LLMRequestDataKt")

package com.oplus.oss.enginecore.searchengine.aisearch.data

import androidx.annotation.Keep

/**
 * Same spelling as the query property of LLMRequestData.
 */
const val PARAMS_QUERY = "query"

/**
 * Capital "ID" matches the requestID property, not requestId; LLMRequestData has both, so keep
 * this casing.
 */
const val PARAMS_REQUEST_ID = "requestID"

/**
 * ai search大模型客户端请求
 * @param requestId 请求id
 * @param localTimeZone 请求时区
 * @param deviceModel 设备型号
 * @param query 输入的问题
 * @param chunks 召回的文档列表
 * @param extend 拓展信息
 * @param queryPrefer 用户偏好
 */
@Keep
public data class LLMRequestData(
    var requestId: String,
    var requestID: String,
    var localTimeZone: String,
    var deviceModel: String,
    var query: String,
    var chunks: Set<Any>,
    var extend: MutableMap<String, Any>,
    var queryPrefer: String,
    val localTime: String,
    val timeExtracted: Map<String, String>? = null,
    val queryType: String? = null,
    val contextAwareIntent: String? = null
)
