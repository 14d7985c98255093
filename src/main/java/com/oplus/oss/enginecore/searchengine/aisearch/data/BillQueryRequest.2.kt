package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.oplus.oss.enginecore.storageengine.BillTextGenerator
import com.oplus.oss.enginecore.storageengine.RecordTextRewriter

fun BillMetaData.toBillDetail(): BillDetail {
    // A null category stays null; only a non-null category missing from the wording becomes
    // "other".
    val wording = BillTextGenerator.resolveLanguageContext(RecordTextRewriter.getSharedSuffix()).wording
    // Categories without a known wording fall back to "other"
    val safeCategory = category?.let { if (it in wording) it else "other" }
    // Null amount becomes 0.0, null transactionType "expenses", and null type, billId and time
    // empty strings.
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
