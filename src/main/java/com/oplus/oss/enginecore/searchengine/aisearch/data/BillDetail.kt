package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * 账单详情（单笔账单）
 * - 必须字段：billId、time、type、amount、transaction_type
 * - 可选字段：category、merchant_name、product_name、purpose_info、payment_method、payment_source、remarks、status
 */
data class BillDetail(
    @SerializedName("amount") val amount: Double,
    @SerializedName("merchant_name") val merchantName: String? = null,
    @SerializedName("transaction_type") val transactionType: String,
    @SerializedName("type") val type: String,
    @SerializedName("associateMemoryId") val associateMemoryId: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("billId") val billId: String,
    @SerializedName("purpose_info") val purposeInfo: String? = null,
    @SerializedName("associateMemorySummary") val associateMemorySummary: String? = null,
    @SerializedName("payment_source") val paymentSource: String? = null,
    @SerializedName("time") val time: String,
    @SerializedName("category") val category: String? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("remarks") val remarks: String? = null,
    @SerializedName("status") val status: String? = null
)
