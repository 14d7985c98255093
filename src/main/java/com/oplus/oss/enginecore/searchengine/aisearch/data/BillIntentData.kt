/*
 * Turns a parsed bill intent response into a BillQueryIntent by copying each condition and filling
 * in any empty start time, end time or goal. A missing or empty condition list yields null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.oplus.oss.enginecore.searchengine.aisearch.BillCondition
import com.oplus.oss.enginecore.searchengine.aisearch.BillQueryIntent
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues

/**
 * 从 BillIntentResponse 转换为 BillQueryIntent
 *
 * 空值处理：
 * - startTime 为空时，设为 FallbackValues.defaultTimeRange() 的第一个元素
 * - endTime 为空时，设为 FallbackValues.defaultTimeRange() 的第二个元素
 * - goal 为空时，设为原始 query
 */
fun BillIntentResponse.toBillQueryIntent(originalQuery: String): BillQueryIntent? {
    // A null or empty billIdentifyResult returns null, so no BillQueryIntent is ever built with
    // zero conditions.
    if (billIdentifyResult.isNullOrEmpty()) {
        return null
    }

    // The fallback range is fetched once before mapping, so every condition that lacks a start or
    // end time gets the same fallback pair.
    val fallbackTimes = FallbackValues.defaultTimeRange()
    val conditions: List<BillCondition> = billIdentifyResult.map { condition ->
        condition.copy(
            startTime = condition.startTime.ifEmpty { listOf(fallbackTimes.first) },
            endTime = condition.endTime.ifEmpty { listOf(fallbackTimes.second) },
            goal = condition.goal.ifEmpty { originalQuery }
        )
    }

    // intentType is the fixed label 账单计算问答 for every converted response.
    return BillQueryIntent(
        intentType = "账单计算问答",
        billsResult = conditions
    )
}
