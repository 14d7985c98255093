/*
 * Defines the JSON body of a bill query and the mapping from BillMetaData to BillDetail. The
 * caller must supply the query, extParams, session and request IDs, the search query and a list of
 * BillPreProcessData. Defaults fill in the flags, the entry type "front_page", the query class
 * "bill_basic" and the version code. toBillDetail checks each category against the wording for the
 * current language and swaps nulls in required fields for fixed values.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName
import com.oplus.oss.enginecore.storageengine.BillTextGenerator
import com.oplus.oss.enginecore.storageengine.RecordTextRewriter

/**
 * Only searchQuery has a JSON key that differs from its property ("search_query"); the default
 * strings and version code repeat values from BillQueryRequestConstants as literals rather than
 * referring to them.
 */
data class BillQueryRequest(
    // 带默认值的字段
    @SerializedName("chunks")
    val chunks: List<Any> = emptyList(),  // 默认空列表

    @SerializedName("needRag")
    val needRag: Boolean = true,  // 默认 true

    @SerializedName("query")
    val query :String,

    @SerializedName("extParams")
    val extParams: String ,


    @SerializedName("chatHistories")
    val chatHistories: List<Any> = emptyList(),  // 默认空列表

    // 需传参数的字段
    @SerializedName("chatSessionID")
    val chatSessionID: String,
    @SerializedName("billPreProcessData")
    val billPreProcessData: List<BillPreProcessData>,
    @SerializedName("search_query")
    val searchQuery: String,

    // 带默认值的字段
    @SerializedName("thinking")
    val thinking: Boolean = false,

    @SerializedName("entranceType")
    val entranceType: String = "front_page",  // 默认 "front_page"

    @SerializedName("needRecommend")
    val needRecommend: Boolean = true,  // 默认 true

    @SerializedName("round")
    val round: Int = 0,  // 默认 0

    // 需传参数的字段
    @SerializedName("requestID")
    val requestID: String,

    @SerializedName("apkVersionCode")
    val apkVersionCode: Long = 16001150L,  // 默认 16001150L

    @SerializedName("queryClass")
    val queryClass: String = "bill_basic",  // 默认 "bill_basic"

    @SerializedName("needRiskCheck")
    val needRiskCheck: Boolean = false  // 默认 false
)

/**
 * A null amount becomes 0.0, a null transactionType becomes "expenses", and a null type, billId or
 * time becomes an empty string; the other nullable fields pass through as they are.
 */
fun BillMetaData.toBillDetail(): BillDetail {
    /**
     * Resolved again on every call, so the category check uses whatever language context
     * RecordTextRewriter.sharedSuffix holds at that moment.
     */
    val wording = BillTextGenerator.resolveLanguageContext(RecordTextRewriter.sharedSuffix).categoryMapForLang
    // Categories without a known wording fall back to "other"
    val safeCategory = category?.let { if (it in wording) it else "other" }
    /**
     * Arguments are positional and must follow BillDetail's parameter order; for example, a
     * category absent from wording is sent as "other", while a null category stays null.
     */
    return BillDetail(
        amount ?: 0.0,
        merchantName,
        transactionType ?: "expenses",
        type ?: "",
        associateMemoryId,
        productName,
        billId ?: "",
        purposeInfo,
        associateMemorySummary,
        paymentSource,
        time ?: "",
        safeCategory,
        paymentMethod,
        remarks,
        status
    )
}
