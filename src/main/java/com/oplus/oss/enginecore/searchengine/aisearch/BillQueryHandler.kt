package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillDetail
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillMetaData
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillPreProcessData
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillQueryRequest
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillSummary
import com.oplus.oss.enginecore.searchengine.aisearch.data.CalculateResult
import com.oplus.oss.enginecore.searchengine.aisearch.data.toBillDetail
import com.oplus.oss.enginecore.searchengine.aisearch.generator.GeneratorFactory
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.storageengine.adapter.BillQueryParams
import com.oplus.oss.enginecore.storageengine.adapter.BillTableAdapter

/**
 * Bill query handler class, responsible for processing AISearch bill query business logic.
 *
 * - Receives queryId - identifier for request chain tracing
 * - Receives searchResults (AISearch source data)
 * - Builds BillQueryRequest to pass to LLM
 *
 * Usage flow:
 * 1. [buildBillFlowResult] builds the bill query result
 * 2. [buildBillQueryRequest] constructs the BillQueryRequest JSON string
 * 3. [collectBillDetails] collects bill details from search results
 * 4. [buildPreProcessData] performs statistical aggregation and pre-computation
 */
class BillQueryHandler(
    private val query: String,
    private val queryId: String,
    private val searchContext: SearchContext?
) {

    companion object {
        private const val TAG = "BillQueryHandler"

        /**
         * These codes are compared with BillCondition.precomputationType. Codes 2, 5 and 6 are
         * matched as bare literals in buildPreProcessData and generateAggregateResults, so adding
         * a code means touching both `when` blocks.
         */
        private const val PRE_COMPUTE_NONE = -1

        private const val PRE_COMPUTE_TOTAL = 0

        private const val PRE_COMPUTE_AVERAGE = 1

        // -1: PRE_COMPUTE_NONE, 0/1: total/average, 5/6: max/min, 2: Sorting (Top N)

        private const val FEATURE_ID_BILL = 16001150L
    }

    /**
     * Builds the bill query request JSON string based on search results.
     *
     * - Takes the search results mapped by intent index
     * - For each BillCondition, collects bill details and generates preProcessData
     * - Constructs BillQueryRequest with all intents and their bills data
     *
     * @param intentToCursorMap Mapping from intentIndex to AISearchSyncCursor (for cursor-based loading)
     * @return Serialized JSON string of [BillQueryRequest].
     */
    fun buildBillQueryRequest(
        intentToCursorMap: Map<Int, AISearchSyncCursor>?
    ): String {
        // A null intent or an empty billsResult takes the default path below, which emits exactly
        // one preProcessData entry.
        val queryIntent = searchContext?.billQueryIntent
        val billConditions = queryIntent?.billsResult ?: emptyList()

        // Build preProcessData for each condition
        val preProcessDataList = if (billConditions.isEmpty()) {
            // 降级逻辑：当没有 BillCondition 时，执行默认统计与 Pre-compute
            DmpLog.debug(TAG, "[queryId=$queryId] No bill conditions, using default logic")
            // 使用 cursor 构建默认的 preProcessData
            val billsDetails = intentToCursorMap?.let { collectBillDetails(it.values.toList()) } ?: emptyList()
            // All cursors in the map are merged into one bill list, while the statistics come from
            // the fallback time range rather than from the cursors.
            listOf(buildDefaultPreProcessData(billsDetails))
        } else {
            DmpLog.debug(TAG, "[queryId=$queryId] Processing ${billConditions.size} bill conditions")
            // The list index is the key into intentToCursorMap, so conditions and map keys must
            // share the same order. A condition with no cursor at its index still gets statistics,
            // just with an empty bill list.
            billConditions.mapIndexed { index, condition ->
                val cursor = intentToCursorMap?.get(index)
                val billsDetails = if (cursor != null) {
                    collectBillDetails(listOf(cursor))
                } else {
                    emptyList()
                }
                buildPreProcessData(condition, billsDetails, index)
            }
        }

        // Serialize the queryIntent
        val intentJson = if (queryIntent != null) {
            // Nulls are written as explicit JSON nulls. The result is a string that is nested
            // inside the request JSON as a string value, not as an object.
            GsonHelper.toJsonSerializeNulls(queryIntent)
        } else {
            // 如果queryIntent为null，创建一个默认的BillQueryIntent
            GsonHelper.toJsonSerializeNulls(
                BillQueryIntent(
                    intentType = "账单计算问答",
                    billsResult = emptyList()
                )
            )
        }

        // Log caller for tracing
        val callerSource = searchContext?.sourceName
        DmpLog.debug(TAG, "[queryId=$queryId] Caller: $callerSource")

        // Build the final request
        val request = BillQueryRequest(
            query = query,
            extParams = intentJson!!,
            chatSessionID = "$queryId-default",
            billPreProcessData = preProcessDataList,
            searchQuery = query,
            requestID = queryId  // 与原有queryId一致
        )

        // Serializing with nulls keeps every field present in the output, including the
        // queryIntent string built above (in extParams).
        val requestJson = GsonHelper.toJsonSerializeNulls(request)

        // These counts are for the log only. In the default path intentCount logs 0 while
        // preProcessDataCount is 1.
        val totalCalculateResults = preProcessDataList.sumOf { it.calculateResult?.size ?: 0 }
        val billsCount = preProcessDataList.sumOf { it.billsDetails?.size ?: 0 }
        DmpLog.debug(
            TAG,
            "[queryId=$queryId] Bill query request built, intentCount=${billConditions.size}, billsCount=$billsCount, preProcessDataCount=${preProcessDataList.size}, totalCalculateResults=$totalCalculateResults"
        )

        // The non-null assertion throws rather than returning null if serialization yields null.
        return requestJson!!
    }

    /**
     * Builds the BillPreProcessData for a specific BillCondition.
     *
     * 1. Extract startTime and endTime from the BillCondition
     * 2. Query bill summary statistics via BillTableAdapter.getBillSummary()
     * 3. Pre-compute via generateAggregateResults() or generateSortingResults()
     * 4. Package everything into a BillPreProcessData object
     *
     * @param condition The BillCondition to process.
     * @param billsDetails The list of BillDetail items.
     * @param intentIndex The index of this intent.
     * @return A [BillPreProcessData] containing all statistics and pre-processed data.
     */
    private fun buildPreProcessData(
        condition: BillCondition,
        billsDetails: List<BillDetail>,
        intentIndex: Int
    ): BillPreProcessData {
        // Step 1: Extract parameters from BillCondition
        val startTimes = condition.startTime
        val endTimes = condition.endTime
        // An empty goal falls back to the query with a "[DMP]" prefix, e.g. "my spending" becomes
        // "[DMP]my spending".
        val goal = condition.goal.ifEmpty { "[DMP]$query" }
        // If no time constraints, skip statistics and precomputation
        // Only execute when time is explicitly provided (aligned with AIMemory)
        if (startTimes.isEmpty() || endTimes.isEmpty()) {
            // Either list being empty skips both the summary query and precomputation, whatever
            // precomputationType says; bill details are still returned.
            DmpLog.info(TAG, "[queryId=$queryId] Condition[$intentIndex]: time is empty, skip statistics and precomputation (aligned with AIMemory)")
            // Return empty preProcessData but include billsDetails since they were already fetched
            val (start, end) = FallbackValues.defaultTimeRange()
            // The time lists are filled with the fallback range so the output never carries empty
            // StartTimes or EndTimes, even though no statistics were computed for that range.
            return BillPreProcessData(
                minIncome = 0.0,
                maxIncome = 0.0,
                goal = goal,
                minExpense = 0.0,
                averageExpense = 0.0,
                averageIncome = 0.0,
                totalIncome = 0.0,  // 时间缺失时不计算统计数据，设置为0.0（aligned with AIMemory）
                billsDetails = billsDetails,
                maxExpense = 0.0,
                startTime = listOf(start),  // 使用兜底值而非空列表
                endTime = listOf(end),      // 使用兜底值而非空列表
                calculateResult = emptyList(), // 时间缺失时不进行预计算，返回空数组（aligned with AIMemory）
                totalExpense = 0.0  // 时间缺失时不计算统计数据，设置为0.0（aligned with AIMemory）
            )
        }
        // Parse time strings to milliseconds
        // startTimes[0]/endTimes[0] - inclusive range
        // startTimes[1]/endTimes[1] - exclusive range
        val inclusiveStartTime = startTimes.getOrNull(0)?.let { TimeUtils.parseIso8601ToMillis(it) } ?: 0L
        // Both lists are non-empty here, so index 0 exists; 0L and Long.MAX_VALUE only apply if
        // the parse yields null, and they leave that side of the range open.
        val inclusiveEndTime = endTimes.getOrNull(0)?.let { TimeUtils.parseIso8601ToMillis(it) } ?: Long.MAX_VALUE
        // Index 1 is optional; with a single entry both exclusive bounds stay null and are passed
        // on as null.
        val exclusiveStartTime = startTimes.getOrNull(1)?.let { TimeUtils.parseIso8601ToMillis(it) }
        val exclusiveEndTime = endTimes.getOrNull(1)?.let { TimeUtils.parseIso8601ToMillis(it) }

        // The summary is queried for every type, but only -1 and unknown codes use it for
        // calculateResult; the statistics fields are always filled from it. The summary receives
        // the raw time strings, not the parsed milliseconds.
        val precomputationType = condition.precomputationType
        DmpLog.debug(
            TAG,
            "[queryId=$queryId] Building BillPreProcessData for condition[$intentIndex]: goal=${condition.goal}, precomputationType=$precomputationType"
        )

        // Step 2: Query bill summary statistics via BillTableAdapter
        val billSummary = BillTableAdapter.instance.getBillSummary(
            startTimeList = startTimes,
            endTimeList = endTimes,
            queryId = queryId
        )

        // Step 3: Generate calculate results based on precomputationType
        val calculateResult = when (precomputationType) {
            // Type 0: PRE_COMPUTE_TOTAL -> Total income/expense (Sum)
            PRE_COMPUTE_TOTAL,
            // Type 1: PRE_COMPUTE_AVG -> Average income/expense (Avg)
            PRE_COMPUTE_AVERAGE -> generateAggregateResults(
                condition = condition,
                precomputationType = precomputationType,
                inclusiveStartTime = inclusiveStartTime,
                inclusiveEndTime = inclusiveEndTime,
                exclusiveStartTime = exclusiveStartTime,
                exclusiveEndTime = exclusiveEndTime
            )
            // Type 5/6: PRE_COMPUTE_MAX/MIN -> Max/Min income/expense
            5, 6 -> generateAggregateResults(
                condition = condition,
                precomputationType = precomputationType,
                inclusiveStartTime = inclusiveStartTime,
                inclusiveEndTime = inclusiveEndTime,
                exclusiveStartTime = exclusiveStartTime,
                exclusiveEndTime = exclusiveEndTime
            )
            // Type 2: Top-N -> Sorted bill list
            2 -> generateSortingResults(
                condition = condition,
                inclusiveStartTime = inclusiveStartTime,
                inclusiveEndTime = inclusiveEndTime,
                exclusiveStartTime = exclusiveStartTime,
                exclusiveEndTime = exclusiveEndTime
            )
            // Type -1: PRE_COMPUTE_NONE or Unknown -> Summary totals
            PRE_COMPUTE_NONE -> generateTotalResults(billSummary, precomputationType)
            else -> {
                // Unknown codes are reported rather than only logged at debug level, and fall back
                // to the same totals as PRE_COMPUTE_NONE while keeping the unknown code in
                // preCalculateType.
                DmpLog.report(TAG, "[queryId=$queryId] Unknown precomputationType: $precomputationType, use default")
                generateTotalResults(billSummary, precomputationType)
            }
        }

        DmpLog.debug(
            TAG,
            "[queryId=$queryId] Condition[$intentIndex] built: billsDetails=${billsDetails.size}, calculateResults=${calculateResult.size}"
        )

        // StartTimes and EndTimes are the condition's original strings, not the parsed values.
        return BillPreProcessData(
            minIncome = billSummary.minIncome,
            maxIncome = billSummary.maxIncome,
            goal = goal,
            minExpense = billSummary.minExpense,
            averageExpense = billSummary.averageExpense,
            averageIncome = billSummary.averageIncome,
            totalIncome = billSummary.totalIncome,
            billsDetails = billsDetails,
            maxExpense = billSummary.maxExpense,
            startTime = startTimes,
            endTime = endTimes,
            calculateResult = calculateResult,
            totalExpense = billSummary.totalExpense
        )
    }

    /**
     * Builds the default BillPreProcessData when no bill conditions exist.
     *
     * - Uses the fallback time range
     * - Performs basic statistics without intent-specific filtering
     *
     * @param billsDetails The list of BillDetail items.
     * @return A [BillPreProcessData] with default statistics.
     */
    private fun buildDefaultPreProcessData(billsDetails: List<BillDetail>): BillPreProcessData {
        // This range applies only to the summary query; billsDetails are passed through exactly as
        // collected from the cursors.
        val (defaultStartTime, defaultEndTime) = FallbackValues.defaultTimeRange()
        val startTimes = listOf(defaultStartTime)
        val endTimes = listOf(defaultEndTime)

        // Query bill summary statistics
        val billSummary = BillTableAdapter.instance.getBillSummary(
            startTimeList = startTimes,
            endTimeList = endTimes,
            queryId = queryId
        )

        // Generate default calculate results (income and expense totals)
        val calculateResult = generateTotalResults(billSummary, PRE_COMPUTE_NONE)

        // Without a condition there is no goal, so it is always derived from the query.
        return BillPreProcessData(
            minIncome = billSummary.minIncome,
            maxIncome = billSummary.maxIncome,
            goal = "[DMP]$query",
            minExpense = billSummary.minExpense,
            averageExpense = billSummary.averageExpense,
            averageIncome = billSummary.averageIncome,
            totalIncome = billSummary.totalIncome,
            billsDetails = billsDetails,
            maxExpense = billSummary.maxExpense,
            startTime = startTimes,
            endTime = endTimes,
            calculateResult = calculateResult,
            totalExpense = billSummary.totalExpense
        )
    }

    /**
     * Builds bill query result based on bill classify result.
     *
     * The bill flow is only used when the classify result is explicitly true and
     * bill results with data exist.
     *
     * @param isBillClassify Bill classification flag: true=bill related, false=not, null=timeout
     * @param searchResults List of AISearchSyncCursor for merged search results (fallback bill data source)
     * @param intentToCursorsMap Optional mapping from intent index to cursor
     * @return Bill query flow result; inactive when the bill flow should not be used
     */
    fun buildBillFlowResult(
        isBillClassify: Boolean?,
        searchResults: List<AISearchSyncCursor>,
        intentToCursorsMap: Map<Int, AISearchSyncCursor>?
    ): BillQueryResult {
        // Gate: bill flow only triggered when the bill classify result is explicitly true
        if (isBillClassify != true) {
            // Only null and false get here; the else branch keeps the `when` exhaustive for the
            // true case of Boolean?.
            val reason = when (isBillClassify) {
                null -> "Bill classify timeout"
                false -> "Bill classify returned false"
                else -> "Unknown reason"
            }
            DmpLog.debug(TAG, "[queryId=$queryId] $reason, skip bill flow")
            return BillQueryResult(
                isBillQuery = false,
                billCursors = emptyList(),
                requestJson = null
            )
        }

        val billResults: List<com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor>
        val intentMap: Map<Int, com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor>
        // With an intent map, any cursor with rows counts as a bill result regardless of its
        // resource. The map is passed on unfiltered, so empty cursors still occupy their intent
        // index.
        if (intentToCursorsMap != null) {
            // Keep only cursors that have results; the intent map is used as given
            billResults = intentToCursorsMap.values
                .filter { it.getMaxCount() > 0 }
            intentMap = intentToCursorsMap
        } else {
            // Fallback: no intent mapping, use bill results from the merged search results
            billResults = searchResults.filter {
                // Must match the resource used to create the generator in collectBillDetails.
                it.getResource() == "com.oplus.aimemory#billsDonate_Bills" &&
                it.getMaxCount() > 0
            }
            intentMap = if (billResults.isNotEmpty()) {
                // Only the first matching cursor is mapped, to index 0; other matching cursors are
                // returned in billCursors but their rows are not read into bill details.
                mapOf(0 to billResults.first())
            } else {
                emptyMap()
            }
        }
        // Check if we actually have any bill results after filtering
        if (billResults.isEmpty()) {
            // Also reached when every mapped cursor has maxCount 0.
            DmpLog.debug(TAG, "[queryId=$queryId] Bill classify true but no bill results, skip bill flow")
            return BillQueryResult(
                isBillQuery = false,
                billCursors = emptyList(),
                requestJson = null
            )
        }
        // isLocalIntent is logged as the negation of hasIntentMapping.
        val hasIntentMapping = intentToCursorsMap != null
        DmpLog.info(
            TAG, "[queryId=$queryId] Using bill query flow, " +
            "billResultsCount=${billResults.size}, hasIntentMapping=$hasIntentMapping, isLocalIntent=${!hasIntentMapping}"
        )
        // Convert the cursors to the BillQueryRequest JSON
        val billQueryRequestJson = buildBillQueryRequest(intentMap)

        // billCursors holds only the cursors with rows, not the whole intent map.
        return BillQueryResult(
            isBillQuery = true,
            billCursors = billResults,
            requestJson = billQueryRequestJson
        )
    }

    /**
     * Collects bill details from cursors.
     *
     * 1. Use GeneratorFactory to create the generator for bill resources
     * 2. For each cursor record, use generator.generateData() to create structured data
     * 3. Keep the generated BillMetaData and convert it to BillDetail
     *
     * @param cursors List of AISearchSyncCursor from BillQueryResult.billCursors
     * @return List of [BillDetail]
     */
    private fun collectBillDetails(cursors: List<AISearchSyncCursor>): List<BillDetail> {
        val collectedBills = mutableListOf<BillMetaData>()

        // Create the generator for bill resources
        val generator = GeneratorFactory.createGenerator("com.oplus.aimemory#billsDonate_Bills", queryId, false)

        // Each cursor is read to the end and then rewound to -1, so a later moveToNext() loop over
        // the same cursor starts from the first row again.
        for (cursor in cursors) {
            // Initialize cursor for reading (batch size 1000)
            cursor.initCursor(1000)

            // Get resource identifier from cursor
            val resource = cursor.getResource()

            // Process each record in the cursor
            while (cursor.moveToNext()) {
                // Use generator to generate data from cursor
                val generatedData = generator.generateData(resource, cursor, false)

                // Cast to BillMetaData and add to collection
                if (generatedData is BillMetaData) {
                    // Generated items that are not BillMetaData, including null, are dropped
                    // without logging.
                    collectedBills.add(generatedData)
                }
            }

            // Reset cursor position for potential reuse
            cursor.moveToPosition(-1)
        }

        // Convert to BillDetail
        return collectedBills.map { it.toBillDetail() }
    }

    /**
     * Generates pre-computed mathematical aggregate results (Total, Average, Max, Min).
     *
     * This method handles combinations of category, merchant, product and transaction type.
     *
     * @param condition The BillCondition containing filter criteria
     * @param precomputationType The type of pre-computation to perform
     * @param inclusiveStartTime The inclusive start time in milliseconds
     * @param inclusiveEndTime The inclusive end time in milliseconds
     * @param exclusiveStartTime The exclusive start time in milliseconds
     * @param exclusiveEndTime The exclusive end time in milliseconds
     * @return List of [CalculateResult] containing pre-computed aggregation values
     */
    private fun generateAggregateResults(
        condition: BillCondition?,
        precomputationType: Int,
        inclusiveStartTime: Long,
        inclusiveEndTime: Long,
        exclusiveStartTime: Long?,
        exclusiveEndTime: Long?
    ): List<CalculateResult> {
        // One calculateAmount query runs per combination of categories × merchants × products ×
        // transaction types. Example: 2 categories, no merchant or product filter and
        // transactionType -1 give 2 × 1 × 1 × 2 = 4 results.
        val calculateResults = mutableListOf<CalculateResult>()

        // Get filter values from condition, default to null if missing
        val categoryNames = condition?.category?.takeIf { it.isNotEmpty() } ?: listOf(null)
        val merchantNames = condition?.merchantName?.takeIf { it.isNotEmpty() } ?: listOf(null)
        val productNames = condition?.productName?.takeIf { it.isNotEmpty() } ?: listOf(null)

        // Get transaction types based on condition
        val transactionTypes = getTransactionTypes(condition?.transactionType)

        DmpLog.debug(
            TAG,
            "[queryId=$queryId] generateAggregateCalculateResult: categories=${categoryNames.size}, merchantNames=${merchantNames.size}, productNames=${productNames.size}, transactionTypes=${transactionTypes.size}"
        )

        // An empty filter list was turned into listOf(null) above, so each loop runs at least once
        // with no filter on that field and the product never drops to zero.
        for (category in categoryNames) {
            for (merchantName in merchantNames) {
                for (productName in productNames) {
                    for ((transactionTypeNum, transactionTypeSql) in transactionTypes) {
                        // Query current (inclusive range) calculation result
                        val currentResult = BillTableAdapter.instance.calculateAmount(
                            BillQueryParams(
                                startTime1 = inclusiveStartTime,
                                endTime1 = inclusiveEndTime,
                                startTime2 = exclusiveStartTime,
                                endTime2 = exclusiveEndTime,
                                transactionType = transactionTypeSql,
                                category = category,
                                merchantName = merchantName,
                                productName = productName,
                                queryId = queryId
                            )
                        )

                        // Map the result based on precomputationType
                        val value = when (precomputationType) {
                            // Each value is a one-element list. Only 0, 1, 5 and 6 are passed in
                            // from buildPreProcessData; any other code would be recorded as 0.0.
                            PRE_COMPUTE_TOTAL -> currentResult.total
                            PRE_COMPUTE_AVERAGE -> currentResult.avg
                            5 -> currentResult.max // PRE_COMPUTE_MAX
                            6 -> currentResult.min // PRE_COMPUTE_MIN
                            else -> 0.0
                        }
                        calculateResults.add(
                            CalculateResult(
                                transactionType = transactionTypeNum,
                                precomputationType = precomputationType,
                                value = listOf(value),
                                category = category,
                                merchantName = merchantName,
                                productName = productName
                            )
                        )
                    }
                }
            }
        }

        DmpLog.debug(
            TAG,
            "[queryId=$queryId] generateAggregateCalculateResult result count: ${calculateResults.size}"
        )
        return calculateResults
    }

    /**
     * Generates total income and expense results from bill summary.
     */
    private fun generateTotalResults(
        billSummary: BillSummary,
        precomputationType: Int
    ): List<CalculateResult> {
        // Always two entries, income then expense, regardless of any transactionType in the
        // condition.
        return listOf(
            CalculateResult(
                transactionType = 0, // TYPE_INCOME
                precomputationType = precomputationType,
                value = listOf(billSummary.totalIncome)
            ),
            CalculateResult(
                transactionType = 1, // TYPE_EXPENSE
                precomputationType = precomputationType,
                value = listOf(billSummary.totalExpense)
            )
        )
    }

    /**
     * Generates sorting results (Top N) by amount.
     *
     * This method handles combinations of category, merchant, product and transaction type.
     *
     * @param condition The BillCondition containing filter criteria
     * @param inclusiveStartTime The inclusive start time in milliseconds
     * @param inclusiveEndTime The inclusive end time in milliseconds
     * @param exclusiveStartTime The exclusive start time in milliseconds
     * @param exclusiveEndTime The exclusive end time in milliseconds
     * @return List of [CalculateResult] containing sorted bill amounts
     */
    private fun generateSortingResults(
        condition: BillCondition?,
        inclusiveStartTime: Long,
        inclusiveEndTime: Long,
        exclusiveStartTime: Long?,
        exclusiveEndTime: Long?
    ): List<CalculateResult> {
        // Same combination product as generateAggregateResults, with one sortBillAmounts query per
        // combination.
        val calculateResults = mutableListOf<CalculateResult>()

        // Get filter values from condition, default to null if missing
        val categoryNames = condition?.category?.takeIf { it.isNotEmpty() } ?: listOf(null)
        val merchantNames = condition?.merchantName?.takeIf { it.isNotEmpty() } ?: listOf(null)
        val productNames = condition?.productName?.takeIf { it.isNotEmpty() } ?: listOf(null)

        // Get transaction types based on condition
        val transactionTypes = getTransactionTypes(condition?.transactionType)

        for (category in categoryNames) {
            for (merchantName in merchantNames) {
                for (productName in productNames) {
                    for ((transactionTypeNum, transactionTypeSql) in transactionTypes) {
                        // Query sorted bill amounts
                        val params = BillQueryParams(
                            startTime1 = inclusiveStartTime,
                            endTime1 = inclusiveEndTime,
                            startTime2 = exclusiveStartTime,
                            endTime2 = exclusiveEndTime,
                            transactionType = transactionTypeSql,
                            category = category,
                            merchantName = merchantName,
                            productName = productName,
                            queryId = queryId
                        )
                        val sortedBills = BillTableAdapter.instance.sortBillAmounts(params)

                        // Here value holds the whole sorted list rather than a single number.
                        calculateResults.add(
                            CalculateResult(
                                transactionType = transactionTypeNum,
                                precomputationType = 2, // PRE_COMPUTE_SORT
                                value = sortedBills,
                                category = category,
                                merchantName = merchantName,
                                productName = productName
                            )
                        )
                    }
                }
            }
        }

        DmpLog.debug(
            TAG,
            "[queryId=$queryId] generateSortingCalculateResult result count: ${calculateResults.size}"
        )
        return calculateResults
    }

    /**
     * Gets transaction types list based on condition.
     *
     * @param conditionTransactionType The transactionType from BillCondition (0 for income, 1 for expenses)
     * @return List of Pair<transactionTypeNum, transactionTypeSql>
     */
    private fun getTransactionTypes(conditionTransactionType: Long?): List<Pair<Int, String>> {
        // Only 0L and 1L narrow the query; null, -1 or any other value yields both types, doubling
        // the result count. The Int is written to CalculateResult.type and the String goes to
        // BillQueryParams.transactionType.
        return when (conditionTransactionType) {
            0L -> listOf(Pair(0, "income"))      // 只查询收入
            1L -> listOf(Pair(1, "expenses"))    // 只查询支出
            else -> {
                // 默认支持收入和支出都查（2条结果）
                listOf(
                    Pair(0, "income"),  // 收入
                    Pair(1, "expenses")  // 支出
                )
            }
        }
    }
}
