/*
 * Carries the bill intent type and its conditions, which BillQueryHandler serializes into the
 * request's extParams.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.google.gson.annotations.SerializedName

/**
 * billsResult has no default, so callers must pass it, even if it is empty.
 */
data class BillQueryIntent(
    @SerializedName("intent_type")
    val intentType: String = "账单计算问答",
    @SerializedName("bills_result")
    val billsResult: List<BillCondition>
)
