/*
 * Carries one calculation result that Gson maps to and from JSON, with each key matching its
 * property name; the numbers are held in a list.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * Only transactionType and value have no default, so the constructor needs both, while the three
 * name fields stay null when unset.
 */
data class CalculateResult(
    @SerializedName("transactionType")
    val transactionType: Int,
    @SerializedName("precomputationType")
    val precomputationType: Int = 0,
    @SerializedName("value")
    val value: List<Double>,
    @SerializedName("category")
    val category: String? = null,
    @SerializedName("merchantName")
    val merchantName: String? = null,
    @SerializedName("productName")
    val productName: String? = null
)
