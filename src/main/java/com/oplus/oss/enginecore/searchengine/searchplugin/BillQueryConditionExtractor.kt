/*
 * Derives a BillStructuredRequest for bill search from a user query. A preset BillQueryIntent on
 * the SearchContext is converted as it is. Otherwise a time range and transaction type are
 * extracted and wrapped in a single-condition BillQueryIntent, which is stored back on the context
 * and then converted. Time comes from the context's first date range, then from parsing the query
 * text, then from a fallback default. Transaction type comes from configured income and expense
 * regex lists.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.BillCondition
import com.oplus.oss.enginecore.searchengine.aisearch.BillQueryIntent
import com.oplus.oss.enginecore.searchengine.aisearch.toBillStructuredRequests
import com.oplus.oss.enginecore.searchengine.query.RecommendQueryMatcher
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.server.search.BillStructuredRequest

/**
 * 条件提取器
 *
 * 职责：
 * - 将自然语言查询转换为 [BillQueryIntent]
 * - 将 [BillQueryIntent] 转换为 [BillStructuredRequest]
 *
 * 设计：
 * - 时间：优先从 [SearchContext.timeRange] 获取
 * - 交易类型：基于 BillTypeRule 规则解析
 */
object BillQueryConditionExtractor {

    /**
     * Start and end times as strings, either formatted by FallbackValues.formatTimestamp or taken
     * from the default range.
     */
    data class TimeRangeInfo(val startTime: String, val endTime: String)

    /**
     * 提取账单查询条件
     *
     * 数据流：
     * 1. 有 [SearchContext.billQueryIntent] → 直接使用
     * 2. 无预设意图 → 提取时间与交易类型，生成 [BillQueryIntent] 并写回 [SearchContext.billQueryIntent]
     * 3. 无法提取时间 → 使用默认时间范围
     *
     * @param query 用户查询原文（用于交易类型解析）
     * @param resource 资源名称（仅用于日志）
     * @param context 搜索上下文（可选，用于获取意图识别结果和存储解析结果）
     * @return 结构化账单查询条件
     */
    @JvmStatic
    fun extractBillConditions(
        query: String?, resource: String?, context: SearchContext?
    ): BillStructuredRequest {
        /**
         * A blank query returns the default request before the context is consulted, so in that
         * case a preset intent is ignored and nothing is written back.
         */
        if (query.isNullOrBlank()) {
            DmpLog.debug(TAG, "extractBillConditions: query is blank, return default BillStructuredRequest")
            return defaultBillStructuredRequest()
        }

        DmpLog.debug(TAG, "extractBillConditions: query=$query, resource=$resource")

        val presetIntent = context?.billQueryIntent
        /**
         * A preset intent is used without re-extraction and is not overwritten.
         */
        if (presetIntent != null) {
            DmpLog.info(TAG, "using preset BillQueryIntent from SearchContext (cloud intent)")
            val fromPreset = presetIntent.toBillStructuredRequests()
            DmpLog.debug(TAG, "converted BillStructuredRequest from preset intent: $fromPreset")
            return fromPreset
        }

        /**
         * Both keyword extractors return empty lists, so the intent's merchant and category lists
         * end up empty.
         */
        val timeInfo = extractTimeRange(query, context)
        val transactionType = extractTransactionType(query)
        val includeKeywords = extractIncludeKeywords(query)
        val excludeKeywords = extractExcludeKeywords(query)

        val billQueryIntent = buildBillQueryIntent(
            query,
            listOf(timeInfo.startTime),
            listOf(timeInfo.endTime),
            transactionType,
            includeKeywords,
            excludeKeywords
        )

        /**
         * Because the intent is written back, a second call with the same context takes the preset
         * branch above.
         */
        context?.let {
            context.billQueryIntent = billQueryIntent
        }
        DmpLog.debug(
            TAG,
            "stored BillQueryIntent to SearchContext: ${DmpLog.sanitize(GsonHelper.toJsonSerializeNulls(billQueryIntent))}"
        )
        val result = billQueryIntent.toBillStructuredRequests()
        DmpLog.debug(TAG, "extracted BillStructuredRequest: $result")
        return result
    }

    /**
     * 构建 [BillQueryIntent]
     */
    fun buildBillQueryIntent(
        query: String,
        startTimes: List<String>,
        endTimes: List<String>,
        transactionType: Long?,
        includeKeywords: List<String>?,
        excludeKeywords: List<String>?
    ): BillQueryIntent {
        // Only one condition is produced and each time list holds a single value. A null
        // transaction type becomes -1.
        val condition = BillCondition(
            goal = "",
            startTime = startTimes,
            endTime = endTimes,
            transactionType = transactionType ?: -1, // LONG 类型，0=收入，1=支出
            merchantName = includeKeywords ?: emptyList(),
            category = excludeKeywords ?: emptyList()
        )

        return BillQueryIntent(billsResult = listOf(condition))
    }

    /**
     * 创建默认的 [BillStructuredRequest]
     */
    fun defaultBillStructuredRequest(): BillStructuredRequest {
        // Transaction type, merchant and category stay null; only the query type and the fallback
        // time window are filled.
        val defaultRange = FallbackValues.defaultTimeRange()
        return BillStructuredRequest(
            queryType = "Bill",
            startTime = listOf(defaultRange.first),
            endTime = listOf(defaultRange.second),
            transactionType = null,
            merchantName = null,
            category = null
        )
    }

    /**
     * 提取时间范围。
     *
     * 优先从 [SearchContext.timeRange] 获取，其次解析查询原文，最后使用默认时间范围。
     */
    fun extractTimeRange(query: String, context: SearchContext?): TimeRangeInfo {
        try {
            val ctxTimeRange = context?.timeRange
            // Only the first entry of dateRangeList is used. Both millisecond values must be
            // positive and both must format to non-null strings; otherwise the code falls through
            // to query parsing.
            if (ctxTimeRange != null && ctxTimeRange.dateRangeList.isNotEmpty()) {
                val range = ctxTimeRange.dateRangeList[0]
                val (startMs, endMs) = FallbackValues.toMillisPair(range)
                if (startMs > 0 && endMs > 0) {
                    val start = FallbackValues.formatTimestamp(startMs)
                    val end = FallbackValues.formatTimestamp(endMs)
                    if (start != null && end != null) {
                        DmpLog.debug(TAG, "extracted time range from SearchContext: $start to $end")
                        return TimeRangeInfo(start, end)
                    }
                }
            }

            // 从查询原文解析时间范围
            val range = RecommendQueryMatcher.parseTimeRange(query)
            // The same checks apply as in the context branch: for example, a parsed range whose
            // start converts to 0 ms is rejected and the default range is used.
            if (range != null) {
                val (startMs, endMs) = FallbackValues.toMillisPair(range)
                if (startMs > 0 && endMs > 0) {
                    val start = FallbackValues.formatTimestamp(startMs)
                    val end = FallbackValues.formatTimestamp(endMs)
                    if (start != null && end != null) {
                        DmpLog.debug(TAG, "extracted time range from query parse: $start to $end")
                        return TimeRangeInfo(start, end)
                    }
                }
            }
        } catch (e: RuntimeException) {
            // A RuntimeException from either source is reported, and the default range below is
            // used instead.
            DmpLog.report(TAG, "extractTimeRange failed: ${e.message}")
        }

        val (defaultStart, defaultEnd) = FallbackValues.defaultTimeRange()
        DmpLog.debug(TAG, "using default time range (last 30 days): $defaultStart to $defaultEnd")
        return TimeRangeInfo(defaultStart, defaultEnd)
    }

    /**
     * 提取交易类型。
     */
    fun extractTransactionType(query: String): Long? {
        val config = ConfigManager.getInstance()
        val rule = config.getRuleConfig().getBillTypeRule()

        // Without a configured rule no type is inferred, so the intent later gets -1.
        if (rule == null) {
            DmpLog.debug(TAG, "BillTypeRule not configured, return null")
            return null
        }

        val cleanQuery = query.trim()

        // Patterns are compiled on every call. An invalid pattern is reported and counts as no
        // match rather than stopping extraction.
        val isIncome = rule.incomePatterns.any { pattern ->
            try {
                Regex(pattern).containsMatchIn(cleanQuery)
            } catch (e: IllegalArgumentException) {
                DmpLog.reportWithThrowable(TAG, "Invalid income pattern: $pattern", e)
                false
            }
        }

        val isExpense = rule.expensePatterns.any { pattern ->
            try {
                Regex(pattern).containsMatchIn(cleanQuery)
            } catch (e: IllegalArgumentException) {
                DmpLog.reportWithThrowable(TAG, "Invalid expense pattern: $pattern", e)
                false
            }
        }

        // Ambiguous or unmatched queries give null. For example, a query matching both an income
        // and an expense pattern returns null, while one matching only income patterns returns 0.
        val result = when {
            isIncome && !isExpense -> {
                DmpLog.debug(TAG, "extracted transaction type: INCOME")
                0L
            }

            isExpense && !isIncome -> {
                DmpLog.debug(TAG, "extracted transaction type: EXPENSES")
                1L
            }

            else -> null
        }
        return result
    }

    /**
     * Returns an empty list for any query; buildBillQueryIntent puts its result into the category
     * list.
     */
    fun extractExcludeKeywords(query: String): List<String> {
        return emptyList()
    }


    /**
     * Returns an empty list for any query; its result fills the merchant name list.
     */
    fun extractIncludeKeywords(query: String): List<String> {
        return emptyList()
    }

    private const val TAG = "QueryConditionExtractor"
}
