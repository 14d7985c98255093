/*
 * Holds bill query conditions that Gson reads from JSON, each field taken from the key of the same
 * name.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default (empty lists, -1 for transactionType and recentNum, 0 for
 * precomputationType, an empty goal), so these values stay wherever the JSON leaves a key out.
 */
data class BillCondition(
    @SerializedName("startTime")
    val startTime: List<String> = emptyList(),

    @SerializedName("endTime")
    val endTime: List<String> = emptyList(),

    @SerializedName("transactionType")
    val transactionType: Long = -1,

    @SerializedName("precomputationType")
    val precomputationType: Int = 0,

    @SerializedName("merchantName")
    val merchantName: List<String> = emptyList(),

    @SerializedName("productName")
    val productName: List<String> = emptyList(),

    @SerializedName("category")
    val category: List<String> = emptyList(),

    @SerializedName("recentNum")
    val recentNum: Int = -1,

    @SerializedName("goal")
    val goal: String = ""
)
