/*
 * Runs one AI-ask search from start to the final callback. Query classification, bill
 * classification, one job per bypass strategy and one job per resource entry are all started on
 * the caller's scope before anything is awaited, so they run at the same time. Each result is then
 * awaited under its own time budget. The collected cursors go down one of two paths: the bill path
 * (cloud intent, re-search, BillQueryHandler, invokeHandleBillQuery) or the normal path
 * (dataSelector, then dispatchResult). Results are shared through work: extras receives
 * classification, isBillQuery and isBillQAScene, and a stop request is checked once after
 * searching.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.query.work.RecommendQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the inputs of one search call. All the work happens in invoke, which reads and changes
 * state on work.
 */
internal class AiAskWorkSearch(
    private val query: String,
    private val work: AiAskWork,
    private val queryType: String?,
    private val startSearchTime: Long,
    private val debugApi: Boolean,
    private val ragInfos: List<AIAskEvent.RagInfo>,
    private val needDetail: Boolean,
) {

    suspend fun invoke(scope: CoroutineScope) {
        // The same list is handed to every internal search job and later to both traceSearch
        // calls.
        val supportVSSRaw = mutableListOf<String>()
        val helper = QueryClassifyHelper(query, work.queryId, work.caller, work.extras, work.aiClient)
        // 只有一个检索源且已指定 queryType 时，跳过 queryClassify
        val queryClassifyDeferred = when {
            // Classification is skipped only when there is exactly one source in total and
            // queryType is given. For example, 0 bypass strategies plus 1 resource with queryType
            // set gives null here, and the config built later is then overridden by queryType.
            work.bypassStrategies.size + work.resourceMap.size == 1 && !queryType.isNullOrEmpty() -> {
                DmpLog.wtf("AiAskWork", "skip query classification")
                null
            }
            // Mix search builds its config from chunkNum further down, so it never needs a
            // classifier result.
            work.isMixSearch() -> null
            else -> scope.async { deferredQueryClassifyData(helper) }
        }
        val billClassifyDeferred = when {
            // Bill classification only runs when the bill resource is searched; this is the same
            // key used to find the bill search context later.
            !work.resourceMap.containsKey("com.oplus.aimemory#billsDonate_Bills") -> {
                DmpLog.wtf("AiAskWork", "skip bill classification, no bill resource")
                null
            }
            else -> scope.async { deferredBillClassifyResult(helper) }
        }
        // Every bypass job is started here, before any await, so external searches overlap with
        // classification and internal searches.
        val exSearchJobs = work.bypassStrategies.map { strategy ->
            scope.async {
                exDeferredResult(work, strategy, query, ragInfos)
            }
        }

        // Parsed once and passed to every internal search job.
        val recommendQuery = GsonHelper.fromJson(
            work.extras?.getString("recommendAttribute"),
            RecommendQuery::class.java
        )
        val inSearchDeferredResults = work.resourceMap.map { entry ->
            scope.async {
                inDeferredResult(work, entry, query, needDetail, recommendQuery, supportVSSRaw, ragInfos)
            }
        }
        // The await is bounded by work.timeoutMs. A null from a timeout and a null returned by the
        // await itself are reported the same way.
        val queryClassifyData = queryClassifyDeferred?.let { deferred ->
            withTimeoutOrNull(work.timeoutMs) {
                awaitQueryClassifyData(deferred)
            }.also { result ->
                if (result == null) {
                    DmpLog.report(
                        "AiAskWork",
                        "[caller=${work.callerTag}] queryClassifyData timeout after ${work.timeoutMs}ms"
                    )
                }
            }
        }
        // 账单查询结果: true=是, false=否, null=未判定或超时
        val billClassifyResult = billClassifyDeferred?.let { deferred ->
            withTimeoutOrNull(work.timeoutMs) {
                awaitBillClassifyResult(deferred)
            }.also { result ->
                if (result == null) {
                    DmpLog.report(
                        "AiAskWork",
                        "[caller=${work.callerTag}] billClassifyResult timeout after ${work.timeoutMs}ms"
                    )
                }
            }
        }
        // 规范化: null -> false, 后续逻辑只看 true/false
        val isBillQuery: Boolean = billClassifyResult ?: false
        // All external jobs share one fixed 1500 ms budget, separate from work.timeoutMs.
        val exSearchRaw = runCatching { withTimeout(1500) { awaitExSearchResult(exSearchJobs) } }
            .getOrElse { err ->
                when (err) {
                    is TimeoutCancellationException -> {
                        DmpLog.report("AiAskWork", "[caller=${work.callerTag}] exSearchResult timeout after 1500ms")
                        // On timeout, jobs that already finished hold cursors nobody will use, so
                        // those are awaited and released. Jobs still running are then cancelled,
                        // and every external result is dropped, including completed ones.
                        runCatching { awaitExSearchResult(exSearchJobs.filter { it.isCompleted && !it.isCancelled }) }
                            .getOrNull()?.forEach { it.release() }
                        exSearchJobs.forEach { job -> if (job.isActive) job.cancel() }
                        emptyList<SearchResultCursor>()
                    }
                    else -> {
                        // Any other error also yields an empty list, so the search continues on
                        // internal results alone.
                        DmpLog.errorWithThrowable("AiAskWork", "[caller=${work.callerTag}] exSearchResult error", err)
                        emptyList<SearchResultCursor>()
                    }
                }
            }
        // Internal searches have no timeout here; jobs that return null are dropped.
        val inSearchResult = inSearchDeferredResults.awaitAll().filterNotNull()
        val searchDuration = System.currentTimeMillis() - startSearchTime

        var queryTypeConfig = if (work.isMixSearch()) {
            AISearchHelper.toQueryTypeConfigWithTopK(
                work.superBundle?.getInt("chunkNum", -1)?.let {
                    if (it < 0) {
                        OSSConfig.getInstance().aiSearchFinalResultTOPK
                    } else {
                        it
                    }
                } ?: OSSConfig.getInstance().aiSearchFinalResultTOPK
            )
        } else {
            // Outside mix search the config comes from the classifier result, which may be null
            // after a skip or timeout.
            AISearchHelper.getQueryTypeConfig(queryClassifyData)
        }
        queryClassifyData?.classification?.let {
            work.extras?.putString("classification", it)
        }
        // isBillQuery 已经是规范化后的Boolean (null -> false)
        work.extras?.putBoolean("isBillQuery", isBillQuery)

        if (queryType.isNullOrEmpty().not()) {
            // An explicit queryType always wins over the classifier's choice.
            queryTypeConfig = queryTypeConfig.copy(queryType = queryType)
        }
        work.extras?.let {
            // RecallTopK in extras overrides recallTopK whatever the config source was.
            if (it.containsKey("RecallTopK")) {
                queryTypeConfig = queryTypeConfig.copy(
                    recallTopK = it.getInt("RecallTopK")
                )
            }
        }

        DmpLog.debug("AiAskWork", "query duration $searchDuration")

        // Stop checkpoint: 搜索完成后立即检查是否已被取消
        if (work.isStopRequested()) {
            exSearchRaw.forEach { it.release() }
            inSearchResult.forEach { it.close() }
            work.onStopped()
            DmpLog.debug("AiAskWork", "[caller=${work.callerTag}] Stop checkpoint to stop")
            return
        }

        // 重置搜索状态
        work.resetSearchState()

        // The query is parsed only once, from the first search context, and only if no parsed
        // query exists yet.
        if (work.searchContexts.isNotEmpty() && work.parsedQuery == null) {
            work.searchContexts.getOrNull(0)?.let {
                work.parsedQuery = StringMatchUtils.parseQuery(it)
            }
        }

        // 查找账单上下文
        var billSearchContext = work.searchContexts.find {
            // Picks the first context whose request index is the bill resource key.
            it.getSyntaxRequest()?.index == "com.oplus.aimemory#billsDonate_Bills"
        }

        if (!debugApi) {
            // Cursors held by work are released only outside debug mode.
            work.releaseCursors()
        }

        work.setStatus(com.oplus.oss.enginecore.searchengine.aisearch.AiSearchWork.AiWorkStatus.AI_ASK)

        // 检查结果是否为空
        if (inSearchResult.isEmpty() && exSearchRaw.isEmpty()) {
            DmpLog.info("AiAskWork", "AiAskWork No local result recalled")
            AIAskEvent.traceEventWithMessage("llmLocalRecallNoResult", "AiAskWork No local result recalled")
            // When both internal and external lists are empty, the caller receives error -10 and
            // no data selection runs.
            sendError(
                work.resultCallback,
                -10,
                "", "",
                true,
                "No result recalled",
                work.queryId,
                aiService = null
            )
            return
        }

        // Internal cursors come first, then external ones; this combined list feeds the data
        // selector.
        val allCursors = inSearchResult + exSearchRaw
        // 账单二阶段搜索结果
        var billIntentCursors: Map<Int, AISearchSyncCursor>? = null
        // 账单查询分支
        if (isBillQuery == true && billSearchContext != null) {
            // 尝试先用云端获取意图并重新搜索二阶段
            val remoteIntentDeferred = scope.async {
                deferredBillIntent(helper)
            }
            // The cloud intent wait uses QueryClassifyHelper.timeoutMs, not work.timeoutMs; on
            // timeout the local bill context is kept.
            val remoteIntent = withTimeoutOrNull(QueryClassifyHelper.timeoutMs) {
                awaitCloudIntent(remoteIntentDeferred)
            }

            if (remoteIntent != null) {
                DmpLog.info("AiAskWork", "[caller=${work.callerTag}] Cloud bill intent extracted successfully")

                // 立即使用云端意图执行二次搜索
                val reSearchResult = work.invokeReSearchBillWithIntent(remoteIntent)
                // 检查重新搜索是否成功
                val totalCount = reSearchResult?.intentCursors?.values?.sumOf { it.maxCount } ?: 0
                // totalCount adds up maxCount over all intent cursors. For example, cursors with 0
                // and 3 give 3 and the bill flow goes on. All zeros give 0: the cursors are
                // closed, the context is cleared, and the normal flow runs.
                if (reSearchResult == null || totalCount <= 0) {
                    // 关闭已打开的 cursors，避免泄漏
                    reSearchResult?.intentCursors?.values?.forEach { it.close() }
                    // 重新搜索失败，走正常非账单流程
                    DmpLog.report(
                        "AiAskWork",
                        "[caller=${work.callerTag}] Re-search with cloud intent returned no results, skip bill flow"
                    )
                    billSearchContext = null
                    // billIntentCursors 已经是 null
                } else {
                    DmpLog.info("AiAskWork", "[caller=${work.callerTag}] Re-search with cloud intent succeeded, intentCount=${remoteIntent.billsResult.size}, totalResultCount=$totalCount")
                    billSearchContext = reSearchResult.searchContext
                    billIntentCursors = reSearchResult.intentCursors
                }
            } else {
                // 云端获取失败，沿用本地意图
                DmpLog.report("AiAskWork", "[caller=${work.callerTag}] Cloud bill intent failed, use local intent")
            }
        }

        // 构建账单流程结果
        val billFlowResult = if (billSearchContext != null) {
            // After a cloud failure this uses the local bill context with null intent cursors.
            BillQueryHandler(query, work.queryId, billSearchContext)
                .buildBillFlowResult(isBillQuery, inSearchResult, billIntentCursors)
        } else {
            // Without a bill context the result is always non-bill, even if the classifier said
            // yes.
            BillQueryResult(isBillQuery = false, billCursors = emptyList(), requestJson = null)
        }
        
        // Whether this is a bill query is decided by BillQueryHandler, not by isBillQuery alone.
        if (billFlowResult.isBillQuery) {
            // 标记账单问答场景
            work.extras?.putBoolean("isBillQAScene", true)
            // 输出日志
            val searchEvent = AIAskEvent.SearchEvent(
                work.extras?.getString("queryId") ?: "",
                searchDuration.toString(),
                ragInfos.toString(),
                "aiAsk",
                "",
                "",
                null,
                null,
                null,
                null,
                null,
                null,
                true
            )
            // The data selector is not prepared on this path, so its counts are whatever it
            // already holds.
            AIAskEvent.traceSearch(
                searchEvent,
                supportVSSRaw,
                work.dataSelector.failCount,
                work.dataSelector.passCount,
                work.dataSelector.unreviewCount
            )

            work.invokeHandleBillQuery(
                billFlowResult.requestJson ?: "",
                billFlowResult.billCursors.size,
                debugApi
            )
            // The bill path ends here, so dispatchResult is never called for bill queries.
            return
        }

        // 非账单查询，分发结果给 dispatchResult
        val eventName = if (work.isMixSearch()) {
            // 边端大搜
            "mixSearchV3"
        } else {
            "aiAsk"
        }

        // 计算数据选择时间
        val selectDataStartTime = System.currentTimeMillis()
        // prepare must come before select, because select works on the cursors and config given
        // here.
        work.dataSelector.prepare(
            allCursors,
            queryTypeConfig,
        )
        val recommendData = work.dataSelector.select()
        val selectDataEndTime = System.currentTimeMillis()
        val selectDataTime = selectDataEndTime - selectDataStartTime
        // For example, a search of 800 ms plus a selection of 50 ms gives 850.
        val allTime = searchDuration + selectDataTime

        val searchEvent = AIAskEvent.SearchEvent(
            work.extras?.getString("queryId") ?: "",
            searchDuration.toString(),
            ragInfos.toString(),
            eventName,
            null,
            null,
            null,
            null,
            null,
            null,
            selectDataTime.toString(),
            allTime.toString(),
            false
        )
        DmpLog.debug("AiAskWork", "[caller=${work.callerTag}] TraceEventTest searchEvent $searchEvent")
        AIAskEvent.traceSearch(
            searchEvent,
            supportVSSRaw,
            work.dataSelector.failCount,
            work.dataSelector.passCount,
            work.dataSelector.unreviewCount
        )
        // The value is -1 only when extras is null.
        val pmsVersionCode =  work.extras?.getLong("AiAskVersionCode") ?: -1L
        work.dispatchResult(
            query,
            recommendData,
            work.queryId,
            debugApi,
            queryTypeConfig.queryType,
            work.isSceneFlag(),
            pmsVersionCode,
            queryTypeConfig.contextAwareIntent
        )
        }

}
