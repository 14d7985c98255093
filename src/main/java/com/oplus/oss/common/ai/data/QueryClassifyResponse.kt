/*
 * Response envelope pairing an integer code and an optional message with a QueryClassifyData
 * payload.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class QueryClassifyResponse (
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: QueryClassifyData
)
