/*
 * Holds one bill record that Gson reads from or writes to JSON, with each property bound to a
 * fixed JSON key by its SerializedName annotation.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a JSON object that lacks any key still maps and leaves that
 * property null. The keys mix snake_case, such as transaction_type, with camelCase, such as
 * createTime. Renaming a Kotlin property leaves the JSON unchanged, but editing an annotation
 * string changes which key is read. The three timestamps are Long and both amounts are Double.
 * Data class equality compares every field.
 */
data class BillMetaDataDebug(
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
    @SerializedName("status") val status: String?,
    @SerializedName("chunkID") val chunkID: String?,
    @SerializedName("triggerType") val triggerType: String?,
    @SerializedName("transactionStatus") val transactionStatus: String?,
    @SerializedName("createTime") val createTime: Long?,
    @SerializedName("updateTime") val updateTime: Long?,
    @SerializedName("recycleTime") val recycleTime: Long?,
    @SerializedName("detail") val detail: String?,
    @SerializedName("extra") val extra: String?,
    @SerializedName("docID") val docID: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("primaryAmount") val primaryAmount: Double?,
    @SerializedName("primaryCurrency") val primaryCurrency: String?
)
