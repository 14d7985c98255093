/*
 * Describes one bill record as a Gson-mapped data class, where each property reads the JSON key
 * named in its SerializedName, such as merchant_name into merchantName.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and has no default, so a Kotlin caller must pass all fifteen
 * arguments. amount is a Double, and time stays an unparsed String.
 */
data class BillMetaData(
    @SerializedName("billId") val billId: String?,
    @SerializedName("associateMemoryId") val associateMemoryId: String?,
    @SerializedName("associateMemorySummary") val associateMemorySummary: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("transaction_type") val transactionType: String?,
    @SerializedName("amount") val amount: Double?,
    @SerializedName("time") val time: String?,
    @SerializedName("payment_source") val paymentSource: String?,
    @SerializedName("payment_method") val paymentMethod: String?,
    @SerializedName("category") val category: String?,
    @SerializedName("purpose_info") val purposeInfo: String?,
    @SerializedName("merchant_name") val merchantName: String?,
    @SerializedName("product_name") val productName: String?,
    @SerializedName("remarks") val remarks: String?,
    @SerializedName("status") val status: String?
)
