/*
 * Gson-mapped envelope for bill classification: status code, optional message and data payload.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class BillClassifyResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: BillClassifyData
)
