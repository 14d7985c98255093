package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.server.search.BillStructuredRequest

/**
 * Extension function to create a DMP [BillStructuredRequest] from a DataDonate
 * [BillCondition]. Handles null/-1 field mapping.
 */
fun BillCondition.toStructuredRequest(): BillStructuredRequest {
    // startTimestamps[0] is the start and endTimestamps[0] is the end
    val (startTimestamps, endTimestamps) = if (startTime.isNotEmpty() && endTime.isNotEmpty()) {
        // Standard case: startTime[0] is inclusive start, endTime[0] is inclusive end
        Pair(startTime, endTime)
    } else {
        // Fallback: no time info, use the fallback time range
        val (defStart, defEnd) = FallbackValues.defaultTimeRange()
        // If either list is empty, both are replaced by the single fallback range, so a non-empty
        // list is discarded when its partner is empty.
        Pair(listOf(defStart), listOf(defEnd))
    }

    // Map transactionType: 0=Income, 1=Expense, -1 means not specified (map to null)
    val mappedTransactionType = if (transactionType == -1L) null else transactionType

    // Map list fields: empty list means not specified -> null
    val mappedMerchantNames = merchantName.takeIf { it.isNotEmpty() }
    // As with merchant names, an empty list maps to null, which marks the field as unspecified.
    val mappedProductNames = productName.takeIf { it.isNotEmpty() }
    val mappedCategoryNames = category.takeIf { it.isNotEmpty() }

    return BillStructuredRequest(
        // queryType is fixed as "Bill"
        queryType = "Bill",
        startTime = startTimestamps,
        endTime = endTimestamps,
        transactionType = mappedTransactionType,
        merchantName = mappedMerchantNames,
        productName = mappedProductNames,
        category = mappedCategoryNames
    )
}

/**
 * Creates a default [BillStructuredRequest] with the fallback time range, used when
 * there is no specific bill intent or filtering conditions exist.
 */
private fun defaultBillRequest(): BillStructuredRequest {
    // Same shape as the fallback in toStructuredRequest, with every filter left null.
    val (startTimestamp, endTimestamp) = FallbackValues.defaultTimeRange()

    return BillStructuredRequest(
        queryType = "Bill",
        startTime = listOf(startTimestamp),
        endTime = listOf(endTimestamp),
        transactionType = null,
        merchantName = null,
        productName = null,
        category = null
    )
}

/**
 * Extension function to create a DMP [BillStructuredRequest] from a DataDonate
 * [BillQueryIntent]. Uses the first BillCondition, or the default request when there is none.
 */
fun BillQueryIntent.toBillStructuredRequests(): BillStructuredRequest {
    // Only the first condition is converted; any further conditions in billsResult are ignored
    // here.
    val targetIntent = billsResult.firstOrNull()
    return if (targetIntent != null) {
        targetIntent.toStructuredRequest() ?: defaultBillRequest()
    } else {
        defaultBillRequest()
    }
}
