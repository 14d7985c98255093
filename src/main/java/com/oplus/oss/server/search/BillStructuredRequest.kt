/*
 * Describes a bill query carried inside the structured request info; Gson fills it from a JSON
 * string, and every filter field is optional and stays null when the JSON omits it.
 */
package com.oplus.oss.server.search

import com.google.gson.annotations.SerializedName

data class BillStructuredRequest(
    @SerializedName("queryType")
    val queryType: String,
    @SerializedName("startTime")
    val startTime: List<String>? = null,
    @SerializedName("endTime")
    val endTime: List<String>? = null,
    @SerializedName("transactionType")
    val transactionType: Long? = null,
    @SerializedName("merchantName")
    val merchantName: List<String>? = null,
    @SerializedName("productName")
    val productName: List<String>? = null,
    @SerializedName("category")
    val category: List<String>? = null
) :
    StructuredRequest
