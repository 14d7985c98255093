/*
 * Reads bill rows from the single metainfo table of the database tied to the bill resource, and
 * returns aggregate amounts, an income/expense summary, per-ID bill details or a descending list
 * of amounts. Each query first resolves the resource ID through ConfigManager and opens that
 * database through DatabaseHelper; a resource ID of -1 yields an empty result instead.
 * calculateAmount and sortBillAmounts build the same bound-parameter WHERE clause from
 * BillQueryParams, while getBillSummary and queryBillsByIds use fixed SQL. Nullable numeric
 * columns in the aggregate and sort queries are read through getDoubleOrZero. Any exception is
 * logged with the query ID and turned into an empty result, and the object keeps no mutable state
 * between calls.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.database.Cursor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.BillColumnKeys
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillCalculationResult
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillSummary
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

/**
 * 账单表适配器 - 使用单表存储（metainfo 表）
 */
object BillTableAdapter {
    @JvmField
    val instance = this

    /**
     * 计算账单金额：直接查询主表 metainfo，通过 WHERE 条件过滤时间范围
     */
    fun calculateAmount(params: BillQueryParams): BillCalculationResult {
        // The whole query runs inside this try, so a failure anywhere falls through to the empty
        // BillCalculationResult at the end.
        try {
            // A result of -1 is treated as no bill resource being configured, and the method stops
            // before touching any database.
            val resourceId = ConfigManager.getInstance().getResourceId("com.oplus.aimemory#billsDonate_Bills")
            if (resourceId == -1) {
                DmpLog.report("BillTableAdapter", "[queryId=${params.queryId}] Invalid resource ID for bill, return empty result")
                return BillCalculationResult()
            }
            val db = DatabaseHelper.getHelper(resourceId).getDatabase()

            // 构建查询条件
            val conditions = mutableListOf<String>()
            val args = mutableListOf<String>()

            // 时间范围条件
            val timeConditions = mutableListOf<String>()
            // Column names come from BillColumnKeys and are spliced into the SQL text; only the
            // values go in as bound arguments.
            val base = BillColumnKeys
            timeConditions.add("(${base.transactionTimeKey} >= ? AND ${base.transactionTimeKey} <= ?)")
            // Arguments must be appended in the same order as their placeholders appear in the
            // final WHERE clause, because rawQuery binds them by position.
            args.add(params.startTime1.toString())
            args.add(params.endTime1.toString())

            // 第二个时间范围条件（同比场景）
            val startTime2 = params.startTime2
            val endTime2 = params.endTime2
            // The second range is added only when both ends are present; a lone startTime2 or
            // endTime2 is ignored and only the first range is used.
            if (startTime2 != null && endTime2 != null) {
                timeConditions.add("(${base.transactionTimeKey} >= ? AND ${base.transactionTimeKey} <= ?)")
                args.add(startTime2.toString())
                args.add(endTime2.toString())
            }

            // 将时间条件用 OR 连接
            conditions.add("(${timeConditions.joinToString(" OR ")})")

            // 状态条件
            conditions.add("${base.statusKey} = ?")
            // Status 0 and valid 1 are bound as strings, the same values getBillSummary hard-codes
            // for its filter.
            args.add("0")
            // 基于valid字段的筛选条件
            conditions.add("valid = ?")
            args.add("1")

            // 其他条件
            params.transactionType?.let {
                conditions.add("${base.transactionTypeKey} = ?")
                args.add(it)
            }
            params.category?.let {
                conditions.add("${base.categoryKey} = ?")
                args.add(it)
            }
            params.merchantName?.let {
                conditions.add("${base.merchantNameKey} = ?")
                args.add(it)
            }
            params.productName?.let {
                conditions.add("${base.productNameKey} = ?")
                args.add(it)
            }

            // For startTime1=100, endTime1=200, no second range and category "food", this gives
            // ((t >= ? AND t <= ?)) AND status = ? AND valid = ? AND valid's filters..., bound as
            // [100, 200, 0, 1, food]; with two ranges, rows from either range are aggregated
            // together.
            val whereClause = conditions.joinToString(" AND ")

            // 执行 SQL 查询
            val sql = """
                SELECT
                    ROUND(COALESCE(SUM(${base.amountKey}), 0), 2) AS total,
                    ROUND(COALESCE(AVG(${base.amountKey}), 0), 2) AS avg,
                    ROUND(COALESCE(MAX(${base.amountKey}), 0), 2) AS max,
                    ROUND(COALESCE(MIN(${base.amountKey}), 0), 2) AS min
                FROM metainfo
                WHERE $whereClause
            """.trimIndent()

            // The debug log prints the SQL with placeholders and the argument list separately,
            // since values are never inlined.
            DmpLog.debug("BillTableAdapter", "[queryId=${params.queryId}] calculateAmountByCondition SQL: $sql, args: $args")

            // An aggregate query with no GROUP BY yields one row even when nothing matches;
            // COALESCE then turns each empty aggregate into 0.
            db.rawQuery(sql, args.toTypedArray()).use { cursor ->
                if (cursor.moveToFirst()) {
                    return BillCalculationResult(
                        total = getDoubleOrZero(cursor, 0),
                        avg = getDoubleOrZero(cursor, 1),
                        max = getDoubleOrZero(cursor, 2),
                        min = getDoubleOrZero(cursor, 3)
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failure to open the database, is logged with the query ID
            // and the method falls back to the empty result below.
            DmpLog.errorWithThrowable("BillTableAdapter", "[queryId=${params.queryId}] Error in calculateAmountByCondition: ${e.message}", e)
        }

        // Reached only after an exception or when the cursor has no first row.
        return BillCalculationResult()
    }

    /**
     * 安全获取Double值，处理字段不存在的情况
     */
    fun getDoubleOrZero(cursor: Cursor, columnIndex: Int): Double {
        // A NULL column becomes 0.0, and an IllegalArgumentException from the cursor also maps to
        // 0.0, so callers always get a number.
        return try {
            if (cursor.isNull(columnIndex)) 0.0 else cursor.getDouble(columnIndex)
        } catch (e: IllegalArgumentException) {
            0.0
        }
    }

    /**
     * 查询账单摘要：直接查询主表 metainfo，通过 WHERE 条件过滤时间范围
     *
     * @param startTimeList 开始时间列表
     * @param endTimeList 结束时间列表
     * @param queryId 查询ID，用于日志追踪
     * @return 账单摘要数据
     */
    fun getBillSummary(
        startTimeList: List<String>,
        endTimeList: List<String>,
        queryId: String?
    ): BillSummary {
        // A single try covers every step, so any exception ends in the empty BillSummary returned
        // from the catch block.
        try {
            val resourceId = ConfigManager.getInstance().getResourceId("com.oplus.aimemory#billsDonate_Bills")
            if (resourceId == -1) {
                DmpLog.report("BillTableAdapter", "[queryId=$queryId] Invalid resource ID for bill, return empty summary")
                return BillSummary()
            }

            // 提取时间范围的开始和结束时间（毫秒）
            val tsStart = if (startTimeList.isNotEmpty()) {
                TimeUtils.parseIso8601ToMillis(startTimeList.first())
            } else {
                0L
            }
            // An empty end list means no upper bound, expressed as Long.MAX_VALUE.
            val tsEnd = if (endTimeList.isNotEmpty()) {
                TimeUtils.parseIso8601ToMillis(endTimeList.first())
            } else {
                Long.MAX_VALUE
            }

            // A negative parse result is treated as an unparseable time and yields an empty
            // summary without querying.
            if (tsStart < 0 || tsEnd < 0) {
                DmpLog.report("BillTableAdapter", "[queryId=$queryId] Invalid time range, return empty summary")
                return BillSummary()
            }
            val db = DatabaseHelper.getHelper(resourceId).getDatabase()

            // AVG and MIN use ELSE NULL so rows of the other type are left out: with income 10 and
            // 20 plus an expense of 5, averageIncome is 15 and minIncome 10, whereas ELSE 0 would
            // give 10 and 0; SUM and MAX use ELSE 0, which adds nothing to a sum.
            val sql = """
SELECT
    ROUND(SUM(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE 0 END), 2) AS totalIncome,
    ROUND(SUM(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE 0 END), 2) AS totalExpense,
    ROUND(AVG(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE NULL END), 2) AS averageIncome,
    ROUND(AVG(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE NULL END), 2) AS averageExpense,
    ROUND(MAX(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE 0 END), 2) AS maxIncome,
    ROUND(MAX(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE 0 END), 2) AS maxExpense,
    ROUND(MIN(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE NULL END), 2) AS minIncome,
    ROUND(MIN(CASE WHEN transactionTypeCom = ? AND statusCom = ? AND valid = ? THEN amountCom ELSE NULL END), 2) AS minExpense
FROM metainfo
WHERE
    transactionTypeCom IN (?, ?) 
    AND statusCom = ? 
    AND valid = ?
    AND transactionTimeCom >= ?
    AND transactionTimeCom <= ?
""".trimIndent()

            // The array supplies the 24 CASE placeholders in triples (type, status, valid) in
            // column order, then the six WHERE values; reordering either the SQL or this array
            // shifts every binding.
            db.rawQuery(
                sql,
                arrayOf(
                    "income", "0", "1",
                    "expenses", "0", "1",
                    "income", "0", "1",
                    "expenses", "0", "1",
                    "income", "0", "1",
                    "expenses", "0", "1",
                    "income", "0", "1",
                    "expenses", "0", "1",
                    "income", "expenses", "0", "1",
                    tsStart.toString(), tsEnd.toString()
                )
            ).use { cursor ->
                return if (cursor.moveToFirst()) {
                    // Without COALESCE, a column with no matching rows comes back NULL and
                    // getDoubleOrZero turns it into 0.0.
                    val totalIncome = getDoubleOrZero(cursor, 0)
                    val totalExpense = getDoubleOrZero(cursor, 1)
                    val averageIncome = getDoubleOrZero(cursor, 2)
                    val averageExpense = getDoubleOrZero(cursor, 3)
                    val maxIncome = getDoubleOrZero(cursor, 4)
                    val maxExpense = getDoubleOrZero(cursor, 5)
                    val minIncome = getDoubleOrZero(cursor, 6)
                    val minExpense = getDoubleOrZero(cursor, 7)

                    DmpLog.debug("BillTableAdapter", "[queryId=$queryId] Bill summary: income=$totalIncome, expense=$totalExpense")
                    // BillSummary is built positionally, so the argument order must match its
                    // constructor: totals, then averages, then maxima, then minima, each as income
                    // then expense.
                    BillSummary(
                        totalIncome,
                        totalExpense,
                        averageIncome,
                        averageExpense,
                        maxIncome,
                        maxExpense,
                        minIncome,
                        minExpense
                    )
                } else {
                    // Logged at debug level only; the caller receives the default BillSummary.
                    DmpLog.debug("BillTableAdapter", "[queryId=$queryId] No bill data found in time range")
                    BillSummary()
                }
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable("BillTableAdapter", "[queryId=$queryId] Error querying bill summary: ${e.message}", e)
            return BillSummary()
        }
    }

    /**
     * 根据账单ID列表查询详细账单信息：直接查询主表 metainfo，通过 WHERE billIdCom IN (...) 批量查询
     *
     * @param billIds 账单ID列表
     * @param queryId 查询ID，用于日志追踪
     * @return 账单详细信息列表，每个账单是一个Map
     */
    fun queryBillsByIds(
        billIds: List<String>,
        queryId: String?
    ): List<Map<String, Any>> {
        // An empty list returns early, since it would otherwise produce an IN () clause with no
        // placeholders.
        if (billIds.isEmpty()) {
            return emptyList()
        }

        try {
            // Same resource lookup as the other queries; -1 short-circuits to an empty list.
            val resourceId = ConfigManager.getInstance().getResourceId("com.oplus.aimemory#billsDonate_Bills")
            if (resourceId == -1) {
                DmpLog.report("BillTableAdapter", "[queryId=$queryId] Invalid resource ID for bill, return empty list")
                return emptyList()
            }
            val db = DatabaseHelper.getHelper(resourceId).getDatabase()

            // 使用 IN 子句批量查询
            val sql = """
                    SELECT
                        billIdCom,
                        amountCom,
                        transactionTimeCom,
                        transactionTypeCom,
                        paymentSourceCom,
                        categoryCom,
                        purposeInfoCom,
                        merchantNameCom,
                        productNameCom,
                        remarksCom,
                        detailCom
                    FROM metainfo
                    WHERE billIdCom IN (${billIds.joinToString(",") { "?" }})
                      AND valid = 1
                """.trimIndent()

            // Each map is one bill; the list stays empty when no valid row matches.
            val billsList = mutableListOf<Map<String, Any>>()

            // The IDs array is bound as-is, lining up one to one with the generated placeholders.
            db.rawQuery(sql, billIds.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows whose billIdCom is NULL are skipped entirely rather than added with an
                    // empty ID.
                    val billId = cursor.getString(0) ?: continue
                    // A failing numeric read falls back to 0.0 for the amount and 0 for the time,
                    // so one bad cell does not drop the row.
                    val amount = try {
                        cursor.getDouble(1)
                    } catch (e: Exception) {
                        0.0
                    }
                    val transactionTime = try {
                        cursor.getLong(2)
                    } catch (e: Exception) {
                        0L
                    }
                    // NULL text columns become empty strings here, and the checks below use that
                    // to leave the key out.
                    val transactionType = cursor.getString(3) ?: ""
                    val paymentSource = cursor.getString(4) ?: ""
                    val category = cursor.getString(5) ?: ""
                    val purposeInfo = cursor.getString(6) ?: ""
                    val merchantName = cursor.getString(7) ?: ""
                    val productName = cursor.getString(8) ?: ""
                    val remarks = cursor.getString(9) ?: ""
                    val detail = cursor.getString(10) ?: ""

                    // 构建账单信息Map
                    val billInfo = mutableMapOf<String, Any>(
                        "billId" to billId,
                        "amount" to amount,
                        "transactionTime" to transactionTime
                    )

                    // 仅在字段值非空时才添加
                    if (transactionType.isNotEmpty()) billInfo["transactionType"] = transactionType
                    // Each map always holds billId, amount and transactionTime; an optional key is
                    // present only when its text is non-empty, so callers must handle absent keys.
                    if (paymentSource.isNotEmpty()) billInfo["paymentSource"] = paymentSource
                    if (category.isNotEmpty()) billInfo["category"] = category
                    if (purposeInfo.isNotEmpty()) billInfo["purposeInfo"] = purposeInfo
                    if (merchantName.isNotEmpty()) billInfo["merchantName"] = merchantName
                    if (productName.isNotEmpty()) billInfo["productName"] = productName
                    if (remarks.isNotEmpty()) billInfo["remarks"] = remarks
                    if (detail.isNotEmpty()) billInfo["detail"] = detail

                    billsList.add(billInfo)
                }
            }

            // An empty result is only logged; it is returned as an empty list like the error path.
            if (billsList.isEmpty()) {
                DmpLog.debug("BillTableAdapter", "[queryId=$queryId] No bills found for ids: $billIds")
            }

            return billsList

        } catch (e: Exception) {
            // Errors are logged with the query ID and reported to the caller as an empty list,
            // indistinguishable from no matches.
            DmpLog.errorWithThrowable("BillTableAdapter", "[queryId=$queryId] Error querying bills by ids: ${e.message}", e)
            return emptyList()
        }
    }

    /**
     * 排序账单金额：直接查询主表 metainfo，所有条件直接写在 WHERE 中，按金额降序
     */
    fun sortBillAmounts(params: BillQueryParams): List<Double> {
        try {
            // Same resource lookup and early return as calculateAmount.
            val resourceId = ConfigManager.getInstance().getResourceId("com.oplus.aimemory#billsDonate_Bills")
            if (resourceId == -1) {
                DmpLog.report("BillTableAdapter", "[queryId=${params.queryId}] Invalid resource ID for bill, return empty list")
                return emptyList()
            }
            val db = DatabaseHelper.getHelper(resourceId).getDatabase()

            // 构建查询条件
            val conditions = mutableListOf<String>()
            val args = mutableListOf<String>()

            // 时间范围条件
            val timeConditions = mutableListOf<String>()
            // This WHERE construction mirrors calculateAmount step by step, so the same parameters
            // select the same rows in both methods.
            val base = BillColumnKeys
            timeConditions.add("(${base.transactionTimeKey} >= ? AND ${base.transactionTimeKey} <= ?)")
            args.add(params.startTime1.toString())
            args.add(params.endTime1.toString())

            // 第二个时间范围条件（同比场景）
            val startTime2 = params.startTime2
            val endTime2 = params.endTime2
            // As in calculateAmount, both ends of the second range must be non-null for it to be
            // ORed in.
            if (startTime2 != null && endTime2 != null) {
                timeConditions.add("(${base.transactionTimeKey} >= ? AND ${base.transactionTimeKey} <= ?)")
                args.add(startTime2.toString())
                args.add(endTime2.toString())
            }

            // 将时间条件用 OR 连接
            conditions.add("(${timeConditions.joinToString(" OR ")})")

            // 状态条件
            conditions.add("${base.statusKey} = ?")
            args.add("0")

            // 基于valid字段的筛选条件
            conditions.add("valid = ?")
            args.add("1")

            // 其他条件
            params.transactionType?.let {
                conditions.add("${base.transactionTypeKey} = ?")
                args.add(it)
            }
            params.category?.let {
                conditions.add("${base.categoryKey} = ?")
                args.add(it)
            }
            params.merchantName?.let {
                conditions.add("${base.merchantNameKey} = ?")
                args.add(it)
            }
            params.productName?.let {
                conditions.add("${base.productNameKey} = ?")
                args.add(it)
            }

            // Conditions are joined with AND, so every supplied optional filter narrows the result
            // further.
            val whereClause = conditions.joinToString(" AND ")

            // Sorting uses the raw amount while the returned value is rounded, so 12.3456 appears
            // as 12.35 but is placed by its unrounded value; SQLite puts NULL amounts last in DESC
            // order, where getDoubleOrZero reads them as 0.0.
            val sql = """
                SELECT ROUND(${base.amountKey}, 2) AS amount
                FROM metainfo
                WHERE $whereClause
                ORDER BY ${base.amountKey} DESC
            """.trimIndent()

            DmpLog.debug("BillTableAdapter", "[queryId=${params.queryId}] sortBillAmount SQL: $sql, args: $args")

            // Holds one entry per matching row, including duplicates, in descending order.
            val resultList = mutableListOf<Double>()

            db.rawQuery(sql, args.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    val amount = getDoubleOrZero(cursor, 0)
                    resultList.add(amount)
                }
            }

            DmpLog.debug("BillTableAdapter", "[queryId=${params.queryId}] sortBillAmount result size: ${resultList.size}")
            return resultList

        } catch (e: Exception) {
            // On any exception the list built so far is discarded and an empty list is returned.
            DmpLog.errorWithThrowable("BillTableAdapter", "[queryId=${params.queryId}] Error in sortBillAmount: ${e.message}", e)
            return emptyList()
        }
    }

}
