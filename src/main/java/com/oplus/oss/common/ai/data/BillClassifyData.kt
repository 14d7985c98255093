/*
 * Gson-mapped payload that says whether content is billing, plus its request id.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class BillClassifyData(
    @SerializedName("is_billing") val isBilling: Boolean,
    @SerializedName("requestID") val requestID: String?
)
