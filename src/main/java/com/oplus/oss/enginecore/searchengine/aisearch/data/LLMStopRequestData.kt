package com.oplus.oss.enginecore.searchengine.aisearch.data

import androidx.annotation.Keep

/**
 * ai search取消大模型客户端请求
 * @param requestID 请求id
 */
@Keep
data class LLMStopRequestData(
    var requestID: String
)
