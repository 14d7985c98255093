/*
 * Runs a quick "sniffing" keyword probe of the caller's allowed search resources and reports
 * whether any documents would be recalled. The call order is checkpoint, then filterQueryParams,
 * then doSearch: filterQueryParams narrows resourceConfigs, and doSearch then starts one
 * concurrent coroutine per resource on the IO dispatcher. Each resource runs NORMAL, KEYWORD and,
 * except gallery, CONDITION cursor queries, plus an optional vector recall with a 350 ms timeout.
 * processCursor scores the hit terms of each document against the query terms, and combineResults,
 * buildFallbackResult or buildFilteredResult merge the paths into a SniffingResult. reportResults
 * packs everything into a Bundle for resultSink, and an AtomicBoolean coordinates the error and
 * completion paths so a fallback message is not sent after a result.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import android.database.Cursor
import android.os.Bundle

import com.oplus.oss.bussiness.framework.search.SearchIndexRegistry
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.oss.AiSearch
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.aisearch.generator.SearchRequestType
import com.oplus.oss.enginecore.searchengine.aisearch.generator.SniffingAiAskRequestParamsGenerator
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.combine.DefaultCombiner
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.recallstrategy.ConditionRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy
import com.oplus.oss.initialization.AppInitializer
import com.oplus.oss.provider.SearchProvider
import com.search.queryparser.textparser.QueryTermInfo

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Search work driven through the AiSearchWork lifecycle; the query, caller, params and callback
 * passed here are read back through the inherited getters such as getQueryParams and getCallback.
 */
open class SniffingAiAskWork(query: String, caller: String, queryParams: Bundle?, resultCallback: ResultCallback?, isSearchAll: Boolean = false) :
    AiSearchWork(query, caller, queryParams, resultCallback, isSearchAll) {
    /**
     * Every outcome is sent through this sink: code 0 when the probe ran to reporting, and -1 for
     * no resources, errors, cancellation or completion without a report.
     */
    val resultSink = AiSearchWork.ResultSink(getCallback())

    val combiner by lazy {
        DefaultCombiner()
    }

    /**
     * Distinct term words of the NORMAL path (queryOriTerms) and of the KEYWORD path
     * (queryKeyTerms). The per-resource coroutines write them while running concurrently, so
     * reportResults reads whichever values were written last.
     */
    private var queryOriTerms: Set<String>? = null
    private var queryKeyTerms: Set<String>? = null
    /**
     * Set from params in doSearch before any coroutine starts; when true, processCursor lowers the
     * per-doc threshold of the NORMAL and KEYWORD paths to 0.5.
     */
    private var needVector = false
    /**
     * Logs exceptions that escape launched coroutines instead of letting them propagate to the
     * thread's default handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        DmpLog.errorWithThrowable(TAG, "[caller=${getCaller()}] Uncaught coroutine exception", throwable)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    /**
     * Keeps a configured resource only when its package matches the caller package or is visible,
     * and its filterKey flag is set in the params. The result replaces resourceConfigs, which
     * doSearch iterates. A config entry with a null package throws here because of the non-null
     * assertion.
     */
    override fun filterQueryParams(queryParams: Bundle?) {
        DmpLog.debug(TAG, "[caller=${getCaller()}] sniffing aiSearch queryParams = $queryParams")
        val aiSearchConfig: AiSearch = RUSManager.getInstance().rusConfig.aiSearchConfig
        val packageName = getCaller()
        val originResList = aiSearchConfig.aiSearchResource.keys.toList()
        DmpLog.debug(TAG, "[caller=${packageName}] sniffing aiSearch configured resource = $originResList")

        // filterValues returns a LinkedHashMap, so the surviving resources keep their configured
        // order.
        val filteredResValues = aiSearchConfig.aiSearchResource.filterValues {
            val callerPkg = it.`package`!!
            // 读取对应调用方的Visibility
            (AppAccessManager.isPackageMatching(callerPkg, getCallerPackage()) ||
                    AppAccessManager.isVisible(callerPkg)) &&
                    queryParams.let { params ->
                        AppAccessManager.readFilterFlag(it.filterKey, params)
                    }
        }
        resourceConfigs = filteredResValues
        val packageName2 = getCaller()
        val filteredResList = resourceConfigs.keys.toList()
        DmpLog.debug(TAG, "[caller=${packageName2}] sniffing search filtered resource = $filteredResList")
    }

    /**
     * An IDLE status is treated as a stop request. Otherwise the status moves to LOCAL_SEARCH and
     * the resources are re-filtered before doSearch runs, because doSearch reads resourceConfigs.
     */
    override fun checkpoint() {
        if (getAiSearchIsCanceled() == AiSearchWork.AiWorkStatus.IDLE) {
            DmpLog.debug(TAG, "[caller=${getCaller()}] Stop checkpoint to stop")
            notifyStop()
        } else {
            updateStatus(AiSearchWork.AiWorkStatus.LOCAL_SEARCH)
            filterQueryParams(getQueryParams())
            doSearch(getAiSearchQueryText())
        }
    }

    /**
     * Validates that resources exist, then launches the fan-out and installs a completion handler
     * that guarantees the caller gets some response.
     */
    private fun doSearch(query: String, debugApi: Boolean = false) {
        DmpLog.info(TAG, "[start search, caller=${getCaller()}] query: $query queryId: ${getQueryId()}")
        // An empty resource set or a failed readiness wait reports -1 right away, without
        // launching any coroutine.
        if (resourceConfigs.isEmpty() || !AppInitializer.getInstance().waitForAppReady()) {
            AIAskEvent.traceNoResultReason("sniffAiASKNoValidResource", "No available resources", getQueryId())
            resultSink.onResult(-1, "", "", false, "No available resources", getQueryId(), null, null)
            return
        }

        val startSearchTime = System.currentTimeMillis()
        // This flag is shared by reportResults, handleSearchError and the completion handler;
        // getAndSet(true) lets a path claim the report so that the completion handler's "without
        // result" message is only sent when nothing has claimed it.
        val reported = AtomicBoolean(false)
        // Stored in the field before launching so that processCursor, running inside the
        // coroutines, sees the value for this search.
        needVector = getQueryParams()?.getBoolean(NEED_VECTOR_KEY, false) ?: false

        // A new scope is created for each call and cancelled in the completion handler once this
        // search ends.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

        scope.launch {
            try {
                val startSearchResourceTime = System.currentTimeMillis()
                // One async per resource runs concurrently; searchSingleResource catches its own
                // exceptions and returns null, so filterNotNull at the next step drops failed or
                // empty resources.
                val searchJobs = resourceConfigs.entries.map { resource ->
                    async {
                        searchSingleResource(resource, query, debugApi)
                    }
                }

                val results = searchJobs.awaitAll().filterNotNull()
                // 按resource分组并计数
                val resultCounts = SniffingResultCounter.countEntriesByResource(results)
                // Tracing only: one RagInfo per resource, with the number of entries counted for
                // it and -1 in the second field.
                val list = mutableListOf<AIAskEvent.RagInfo>().apply {
                    resultCounts.forEach { (resource, count) ->
                        add(AIAskEvent.RagInfo(resource, -1L, count))
                    }
                }
                // The trace uses the "queryId" param, with an empty string if it is absent, while
                // the result messages use getQueryId().
                val queryId = getQueryParams()?.getString("queryId") ?: ""
                val searchTime = (System.currentTimeMillis() - startSearchResourceTime).toString()
                AIAskEvent.traceSearch(
                    AIAskEvent.SearchEvent(queryId = queryId, ragInfos = list.toString(), durationTime = searchTime, aiAskType = "sniff")
                )
                DmpLog.debug(TAG, "finish all Search, start process results")

                // reportResults claims the reported flag itself, so the completion handler stays
                // silent on a normal finish.
                reportResults(results, query, startSearchTime, reported)
            } catch (e: Throwable) {
                // Cancellation is not reported here; the completion handler receives the cause and
                // reports it through handleSearchError.
                if (e is CancellationException) {
                    DmpLog.debug(TAG, "Search cancelled")
                    // 不在这里发送结果，让completion handler处理
                } else {
                    handleSearchError(e, reported)
                }
            }
        }.invokeOnCompletion { cause ->
            if (cause != null) {
                // cause is non-null for cancellation or an exception that escaped the try, and
                // handleSearchError sends -1 only if nothing has been reported yet.
                handleSearchError(cause, reported)
            }
            // Runs after handleSearchError, so this message is sent only when neither
            // reportResults nor an error path claimed the flag.
            if (!reported.getAndSet(true)) {
                AIAskEvent.traceNoResultReason("sniffAiASKNoResult", "Search completed without result", getQueryId())
                resultSink.onResult(-1, "", "", false, "Search completed without result", getQueryId(), null, null)
            }
            // Cancels the per-search scope, releasing it once the launched job has ended.
            scope.cancel()
        }
    }

    /**
     * Builds a map from docId to the query terms that the doc hit on path oriPathId. Hit ids index
     * the full queryTerms list. A synonym is kept only when the query has more than one original
     * word and its original word is not already in the set. A doc stays only if
     * hasWeightAboveMedian passes.
     */
    private fun buildHitTermMap(
        cacheData: CombinedResultList?,
        oriPathId: Int,
        queryTerms: List<QueryTermInfo>?,
    ): HashMap<Int, Set<QueryTermInfo>> {
        val hitTermMap = HashMap<Int, Set<QueryTermInfo>>()
        // With no terms the map is empty, which makes maxTermCount 0 in processCursor.
        if (queryTerms == null) {
            return hitTermMap
        }

        // Term ids index the full list; "others" terms are left out of the counts and the hits.
        val keptTerms = queryTerms.filterNot { it.getmTermType() == "others" }
        // 预先过滤掉"sync"类型的TermInfo，提高后续操作效率
        val filtered = keptTerms.filterNot { it.getmTermType() == "sync" }
        val queryTermSet = filtered.toSet()
        // Counts distinct non-synonym words, leaving out "others" and "sync" terms. Example:
        // "photo", "beach" and a sync synonym of "photo" give 2.
        val queryWords = countNonSynonymWords(queryTermSet)
        cacheData?.forEach { combineDocInfo ->
            val tid = combineDocInfo.getIntsOf(oriPathId.toShort())

            // A doc without hit ids is skipped, and the non-empty keptTerms it guards is also what
            // hasWeightAboveMedian needs to pick a median.
            if (tid.isEmpty() || keptTerms.isEmpty()) {
                DmpLog.report("SniffingAiAskWork", "hit termIds or queryTerms is null")
                // Only this doc is skipped; later docs are still examined.
                return@forEach
            }

            val termInfoSet = HashSet<QueryTermInfo>()

            tid.forEach { id ->
                val currentTerm = queryTerms[id]
                if (currentTerm.getmTermType() == "others") return@forEach

                // With a single original word, only the non-synonym term itself can be recorded,
                // so a doc reached only through synonyms gets an empty set and is then rejected by
                // the weight check.
                if (queryWords == 1) {
                    // 如果原词只有1个，只使用非同义词，过滤掉所有类型SyncTerm
                    if (!currentTerm.isSynTerm) {
                        termInfoSet.add(currentTerm)
                    }
                } else {
                    // 原词数量大于1的情况
                    if (!currentTerm.isSynTerm) {
                        // 当前词不是同义词，直接添加
                        termInfoSet.add(currentTerm)
                    } else {
                        // 当前词是同义词，检查是否存在相应的原词
                        val oriWordExists = termInfoSet.takeIf { it.isNotEmpty() }
                            ?.any { it.word == currentTerm.oriWord } ?: false
                        if (!oriWordExists) {
                            // 原词不存在，添加当前同义词
                            termInfoSet.add(currentTerm)
                        }
                    }
                }
            }

            // 检查权重条件
            val meetWeightCondition = hasWeightAboveMedian(termInfoSet, keptTerms)

            // Only docs with at least one hit term at or above the median weight are recorded.
            if (meetWeightCondition) {
                hitTermMap[combineDocInfo.docId] = termInfoSet
            }
        }

        // 根据termInfoSet长度按降序排序
        hitTermMap.toList().sortedByDescending { it.second.size }.toMap()
        return hitTermMap
    }

    /**
     * Sends a -1 result carrying the exception message if no report was made yet, and logs the
     * error in every case.
     */
    private fun handleSearchError(e: Throwable, reported: AtomicBoolean) {
        if (!reported.getAndSet(true)) {
            resultSink.onResult(-1, "", "", false, "Search failed with error: ${e.message}", getQueryId(), null, null)
        }
        DmpLog.errorWithThrowable(TAG, "Search error", e)
    }

    /**
     * Used for gallery, or when a condition strategy exists but its repeat rule did not match. The
     * NORMAL cursor fills the "ori" fields and the KEYWORD cursor fills the "key" fields. A
     * missing side gets ratios of 1.0, so it passes the ratio check in reportResults.
     */
    private fun buildFallbackResult(
        query: String,
        sniffingKey: AISearchSyncCursor?,
        sniffingOther: AISearchSyncCursor?,
        filterDocIds: List<Int>?
    ): SniffingResult? {
        val keyResult = sniffingKey?.let { processCursor(it, SearchRequestType.NORMAL, filterDocIds) }
        val otherResult = sniffingOther?.let { processCursor(it, SearchRequestType.KEYWORD, filterDocIds) }
        return when {
            // Null is dropped by filterNotNull in doSearch, so this resource contributes nothing.
            keyResult == null && otherResult == null -> null

            keyResult == null && otherResult != null -> {
                queryKeyTerms = otherResult.queryTerms
                SniffingResult(
                    Resource = query,
                    docId = otherResult.filteredDocs,
                    oriTermDocIds = HashMap(),
                    keyTermDocIds = groupDocIdsByTerms(otherResult.hitTerms.mapTermsByKey { it.word }),
                    oriRatio = 1.0f,
                    keyRatio = otherResult.termRatio,
                    oriPrRatio = 1.0f,
                    keyPrRatio = otherResult.prRatio,
                )
            }

            otherResult == null && keyResult != null -> {
                queryOriTerms = keyResult.queryTerms
                SniffingResult(
                    Resource = query,
                    docId = keyResult.filteredDocs,
                    oriTermDocIds = groupDocIdsByTerms(keyResult.hitTerms.mapTermsByKey { it.word }),
                    keyTermDocIds = HashMap(),
                    oriRatio = keyResult.termRatio,
                    keyRatio = 1.0f,
                    oriPrRatio = keyResult.prRatio,
                    keyPrRatio = 1.0f,
                )
            }

            keyResult != null && otherResult != null -> {
                queryOriTerms = keyResult.queryTerms
                queryKeyTerms = otherResult.queryTerms
                // When both paths produced results, a doc must pass the threshold on both to stay.
                val filteredDocs = intersectDocIds(keyResult, otherResult)
                DmpLog.debug(
                    TAG, "res: $query queryOriTerms: ${queryOriTerms} queryKeyTerms: ${queryKeyTerms} " +
                            "filterDocs:{ori: ${keyResult.filteredDocs} key:${otherResult.filteredDocs}}"
                )

                SniffingResult(
                    Resource = query,
                    docId = filteredDocs?.toList(),
                    oriTermDocIds = groupDocIdsByTerms(keyResult.hitTerms.mapTermsByKey { it.word }),
                    keyTermDocIds = groupDocIdsByTerms(otherResult.hitTerms.mapTermsByKey { it.word }),
                    oriRatio = keyResult.termRatio,
                    keyRatio = otherResult.termRatio,
                    oriPrRatio = keyResult.prRatio,
                    keyPrRatio = otherResult.prRatio,
                )
            }

            else -> null
        }
    }

    /**
     * Largest number of distinct non-synonym words hit by any single doc; 0 for an empty map.
     */
    private fun <K, T : QueryTermInfo> Map<K, Set<T>>.maxTermCount(): Int {
        return values.maxOfOrNull { countNonSynonymWords(it) } ?: 0
    }

    /**
     * Scores one cursor. It finds the terms of the default recall path, builds the hit map and
     * picks whichever hit rate is higher, with or without date terms. It then sets a threshold for
     * the request type and keeps the docs whose share of hit words meets it.
     */
    private fun processCursor(
        searchResultCursor: AISearchSyncCursor,
        requestType: SearchRequestType,
        filterDocIds: List<Int>?,
    ): SearchProcessResult? {
        // A zero limit count means the cursor recalled nothing, and the null return is treated
        // like a missing path.
        if (searchResultCursor.getLimitCount() == 0) return null
        val cacheData = searchResultCursor.getCacheData()
        val recalls = searchResultCursor.searchContext.syntaxRequest.recallStrategies
        // 1. 先获取目标集合
        val pathIndex = recalls.indexOfFirst { it is DefaultRecallStrategy }
        // The position of the default strategy doubles as the path id passed to getIntsOf. If no
        // such strategy exists the lookup throws, and searchSingleResource's catch turns that into
        // a null result.
        val defaultStrategy = recalls[pathIndex] as DefaultRecallStrategy
        val queryTerms = defaultStrategy.terms
        // 预先降噪
        val filterTerm = queryTerms?.filterNot { it.getmTermType() == "others" } ?: emptyList()
        // Three term counts are used. termNum excludes "others", termsNum also excludes "sync",
        // and validTermsSet also excludes "date". Example: "photo", a date term "yesterday" and a
        // sync "picture" give 3, 2 and 1.
        var termsSet = filterTerm.map { it.word }.toSet()
        var termNum = termsSet.count()
        // 预先计算不含同义词的termsNum
        val termsNum = filterTerm.filter { it.getmTermType() != "sync" }.map { it.word }.toSet().count()
        // 预先过滤掉date类型和sync类型的TermInfo，提高后续操作效率
        val validTermsSet =
            filterTerm.filter { queryTermInfo -> !queryTermInfo.getmTermType().equals("date") && !queryTermInfo.getmTermType().equals("sync") }
                .map { it.word }.toSet()

        var termNumNoDateNorSync = validTermsSet.count()
        // 2. ❗ 原始版本
        var hitTerms: Map<Int, Set<QueryTermInfo>> = buildHitTermMap(cacheData, pathIndex, queryTerms)
        // The largest count of distinct non-synonym words that any doc hit, before dropping
        // date-only docs.
        var hitCount = hitTerms.maxTermCount()

        // 3. 方案二：过滤掉时间词后重新计算
        val filteredTerms = hitTerms.filterValues { termSet -> termSet.any { it.getmTermType() != "date" } }

        // Drops docs whose hits are all date terms, but still counts any date words in the
        // remaining docs. Example: a doc hits "photo" and "yesterday". The original rate is 2/3
        // and the filtered rate is 2/1, so the filtered version wins and termNum becomes 1. A zero
        // denominator yields Infinity or NaN, and a NaN comparison is false, which keeps the
        // original.
        val hitOriNoDate = filteredTerms.maxTermCount()

        // 4. 原始版本命中率低于过滤版本时选择过滤版本，否则保留原始版本
        if (hitCount.toFloat() / termNum < hitOriNoDate.toFloat() / termNumNoDateNorSync) {
            // 过滤版本
            hitTerms = filteredTerms
            termNum = termNumNoDateNorSync
            termsSet = validTermsSet
            hitCount = hitOriNoDate
        } else {
            // When the original version is kept, the NORMAL threshold and keySectionRatio below
            // use the count that still includes date words.
            termNumNoDateNorSync = termsNum
        }

        // 5. 计算阈值
        val keywordLengthWeight = 0.8f

        // keywordThreshold表示每个doc命中词占比需要达到的阈值
        val keywordThreshold = when (requestType) {
            // KEYWORD 默认阈值为0.8，termNum为4时为0.65
            SearchRequestType.KEYWORD -> if (termNum == 4) 0.65f else keywordLengthWeight
            // NORMAL 默认阈值为0.8，有效词数为3到5时按长度设置阈值
            SearchRequestType.NORMAL -> when {
                termNumNoDateNorSync in 3..5 -> (termNumNoDateNorSync - 1).toFloat() / termNumNoDateNorSync // 0.666、0.75、0.8
                // Example: termsNum 6 and, after the else branch, termNumNoDateNorSync 6 give 4/6
                // ≈ 0.667, so a doc must hit four words.
                termsNum > 5 -> 4f / termNumNoDateNorSync
                else -> keywordLengthWeight
            }
            // Condition search keeps every doc with any hit.
            SearchRequestType.CONDITION -> 0.0f
        }
        // 文件资源：按docId重建命中词映射
        if (cacheData != null) {
            // For the file resource index, hitTerms is copied into a new map keyed by docId and
            // hitCount is recomputed from it.
            if (cacheData.indexId == ConfigManager.getInstance().getResourceId("file")) {
                val keywordTermsSets = HashMap<Int, Set<QueryTermInfo>>()
                hitTerms.keys.toSet().forEach { docId ->
                    keywordTermsSets[docId] = hitTerms[docId] ?: emptySet()
                }
                hitCount = keywordTermsSets.maxTermCount()
                hitTerms = keywordTermsSets
            }
        }

        // Example: 2 hit words out of 4 give 0.5; with no counted words the ratio defaults to 1.
        val keySectionRatio = if (termNumNoDateNorSync == 0) 1f else hitCount.toFloat() / termNumNoDateNorSync

        // 7. ✅ key 内每段相对于整个查询(所有段)的容错阈值
        val thresholdHitTerms = hitTerms
            .filterValues { value ->
                var keyNoDateThreshold = 0.5f
                // With vector recall requested, NORMAL and KEYWORD both fall back to 0.5;
                // otherwise they use keywordThreshold.
                when (requestType) {
                    SearchRequestType.KEYWORD -> {
                        keyNoDateThreshold = if (needVector) keyNoDateThreshold else keywordThreshold
                    }

                    SearchRequestType.NORMAL -> {
                        keyNoDateThreshold = if (needVector) keyNoDateThreshold else keywordThreshold
                    }

                    // 条件搜索
                    SearchRequestType.CONDITION -> {
                        keyNoDateThreshold = 0.0f
                    }

                }
                // An empty term count rejects every doc instead of dividing by zero.
                if (termNum == 0) return@filterValues false
                // Example: a doc hits 3 distinct non-synonym words with termNum 4, giving 0.75,
                // which passes a KEYWORD threshold of 0.65.
                val segRatio = countNonSynonymWords(value).toFloat() / termNum
                segRatio >= keyNoDateThreshold
            }
        // 9. ✅ 返回命中词、过滤后的doc及总命中率
        val filterDocIdsFinal = thresholdHitTerms.keys.toList().let { docIds ->
            // 文件资源时按filterDocIds过滤，否则返回docIds
            if (cacheData != null && cacheData.indexId == ConfigManager.getInstance().getResourceId("file")) {
                // For file resources the docs are further limited to filterDocIds; a null list
                // keeps all of them.
                docIds.filter { filterDocIds?.contains(it) ?: true }
            } else {
                docIds
            }
        }
        // hitTerms is passed before threshold filtering while filterDocIdsFinal is thresholded, so
        // later term maps may include docs that were not kept.
        return SearchProcessResult(HashMap(hitTerms), filterDocIdsFinal, termsSet, termNum, hitCount, keySectionRatio, keywordThreshold)
    }

    /**
     * Builds the response Bundle: the query, the result count, both term lists, and one sub-bundle
     * per result under "all0", "all1" and so on. Debug builds add extra fields. Success is
     * reported only when some result carries at least one doc.
     */
    private fun reportResults(
        results: List<SniffingResult>,
        query: String,
        startTime: Long,
        reported: AtomicBoolean
    ) {
        try {
            val duration = (System.currentTimeMillis() - startTime).toString()
            val resultBundle = Bundle().apply {
                putString("Query", query)
                putInt("size", results.size)
                putStringArrayList("queryOriTerms", ArrayList(queryOriTerms ?: emptyList()))
                putStringArrayList("queryKeyTerms", ArrayList(queryKeyTerms ?: emptyList()))
            }

            // getAndSet runs before the emptiness check, so empty results still claim the flag and
            // then fall through to the "no keyword recalled" report.
            if (!reported.getAndSet(true) && results.isNotEmpty()) {
                var validVec = 0
                results.forEachIndexed { idx, result ->
                    val resultItemBundle = Bundle().apply {
                        putSerializable("hitOriTerms", result.oriTermDocIds)
                        putSerializable("hitKeyTerms", result.keyTermDocIds)
                        putFloat("keyRatio", result.keyRatio)
                        putFloat("oriRatio", result.oriRatio)
                        if (DmpLog.isApkInDebug()) {
                            putString("res", result.Resource)
                            putIntegerArrayList("hitDocIds", ArrayList(result.docId ?: emptyList()))
                            putFloat("oriPr", result.oriPrRatio)
                            putFloat("keyPr", result.keyPrRatio)
                        }
                    }
                    resultBundle.putBundle("all$idx", resultItemBundle)
                    // validVec counts results whose ratios meet both of their thresholds; it feeds
                    // the log only and does not decide success.
                    if (result.oriRatio >= result.oriPrRatio && result.keyRatio >= result.keyPrRatio) {
                        DmpLog.debug(
                            TAG,
                            """
                            res: ${result.Resource} docId: ${result.docId} oriTerms: ${result.oriTermDocIds?.toList()} keyTerms: ${result.keyTermDocIds?.toList()} oriRatio: ${result.oriRatio} keyRatio: ${result.keyRatio}
                        """.trimIndent().replace("\n", " ")
                        )
                        validVec++
                    }
                }

                //累加所有有效doc项的总数量
                val sniffDocs = results.sumOf { it.docId?.size ?: 0 }
                val docList = results.map { Pair(it.Resource, it.docId) }
                val isValidRes = validVec > 0
                val isValidDoc = sniffDocs > 0
                //记录sniffing检索耗时统计，同时输出doc结果
                DmpLog.info(
                    TAG,
                    """end search, 
                    query: $query 
                    duration $duration 
                    sniff docs: $sniffDocs 
                    finalDocMap: $docList
                    resNum: $validVec 
                    result_res: $isValidRes
                    result_doc:$isValidDoc
                """.trimIndent().replace("\n", " ")
                )
                //根据 resultBundle 中的所有doc项是否有doc命中判断本次sniff判定结果.
                if (sniffDocs > 0) {
                    // Success is decided by the total number of docs alone, not by validVec.
                    resultSink.onResult(0, "", "", true, "keyword recalled!", getQueryId(), null, resultBundle)
                    return
                }
            }
            // Reached for empty results, zero docs, or a flag that was already claimed; it still
            // returns code 0 with the bundle.
            resultSink.onResult(0, "", "", false, "no keyword recalled!", getQueryId(), null, resultBundle)
        } catch (e: CancellationException) {
            // Sends the cancel result only if the flag was not claimed yet.
            if (!reported.getAndSet(true)) {
                resultSink.onResult(-1, "", "", false, "Search cancelled", getQueryId(), null, null)
            }
            DmpLog.errorWithThrowable(TAG, "Search cancelled", e)
        }
    }

    /**
     * Inverts a docId-to-words map into words-to-docIds. Example: {1:{a,b}, 2:{a,b}, 3:{a}}
     * becomes {{a,b}:[1,2], {a}:[3]}. A null input gives an empty map.
     */
    private fun groupDocIdsByTerms(hitTerms: HashMap<Int, Set<String>>?): HashMap<Set<String>, List<Int>> {
        val groupedData = HashMap<Set<String>, List<Int>>()
        hitTerms?.let {
            val tempArrayList = hitTerms.entries.groupBy(
                keySelector = { it.value },      // 以 Set<String> 作为分组键
                valueTransform = { it.key }      // 将 docId（Map.Entry 的 key）作为值
            )
            tempArrayList.forEach { (key, value) ->
                groupedData[key] = value.toSet().toList() //统一去重处理
            }
        }
        return groupedData
    }

    /**
     * Runs one search of the given request type against a resource. It uses the index registered
     * for that resource and request params built for that type. Only an AISearchSyncCursor is
     * returned; any other cursor, null, or an exception yields null.
     */
    private fun queryResource(
        resource: String,
        pkg: String,
        query: String,
        debugApi: Boolean,
        searchRequestType: SearchRequestType
    ): Cursor? {
        // A resource id of -1 marks the resource as unsupported.
        if (-1 == ConfigManager.getInstance().getResourceId(resource)) {
            DmpLog.error(TAG, "[caller=${getCaller()}] sniffing ai search resource: [$resource] not supported")
            return null
        }
        return try {
            val searchResultCursor = SearchProvider.doSearch(
                pkg,
                SearchIndexRegistry.getInstance().getByResource(resource),
                SniffingAiAskRequestParamsGenerator.getParam(resource, query, debugApi, searchRequestType)
            )

            if (searchResultCursor != null && searchResultCursor is AISearchSyncCursor) {
                // 记录每个resource统一的SearchContext
                SearchContextHolder.getContext()?.let { sharedSearchContexts.add(it) }
                searchResultCursor
            } else {
                DmpLog.error(
                    TAG, "[caller=${getCaller()}] " +
                            "AI search resource:[$resource] return Is cursor empty : ${searchResultCursor == null}"
                )
                null
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "[caller=${getCaller()}] AI search resource:[$resource] error", e)
            null
        }
    }

    /**
     * Runs all paths for one resource inside a child scope; any Exception is logged and turned
     * into null, so one failing resource does not fail the rest.
     */
    private suspend fun searchSingleResource(
        resource: Map.Entry<String, AIResourceConfig>,
        query: String,
        debugApi: Boolean
    ): SniffingResult? {
        return try {
            DmpLog.debug(TAG, "Start searching resource: ${resource.key}")
            coroutineScope {
                //场景向量召回
                val vectorTask = if (getQueryParams()?.getBoolean(NEED_VECTOR_KEY) == true) {
                    async { vectorSearchInternal(resource.key) }
                } else null
                val resultKey = queryResource(resource.key, resource.value.`package`, query, debugApi, SearchRequestType.NORMAL) as? AISearchSyncCursor
                val resultOther = queryResource(resource.key, resource.value.`package`, query, debugApi, SearchRequestType.KEYWORD) as? AISearchSyncCursor
                // Gallery never runs a condition query, which sends it down the fallback branch in
                // combineResults.
                val resultCondition = if (resource.key != "gallery") {
                    queryResource(
                        resource.key,
                        resource.value.`package`,
                        query,
                        debugApi,
                        SearchRequestType.CONDITION
                    ) as? AISearchSyncCursor
                } else null

                // 获取向量搜索结果，设置超时时间为350ms
                val vectorFilterDocIds = try {
                    // The 350 ms budget starts only after the cursor queries have returned.
                    withTimeout(350) {
                        vectorTask?.await()
                    }
                } catch (e: TimeoutCancellationException) {
                    DmpLog.error(TAG, "Vector task timed out")
                    // On timeout the vector task is cancelled and the keyword paths are used on
                    // their own.
                    vectorTask?.cancel() // 取消向量搜索任务
                    null // 返回null表示使用降级策略
                }
                combineResults(resource.key, resultKey, resultOther, resultCondition, vectorFilterDocIds)
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "Error in async search", e)
            null
        }
    }

    /**
     * Returns null if either side lacks filtered docs; otherwise it returns the common docs in the
     * order of the NORMAL side.
     */
    private fun intersectDocIds(keyResult: SearchProcessResult?, otherResult: SearchProcessResult?): List<Int>? {
        val ori = keyResult?.filteredDocs
        val key = otherResult?.filteredDocs
        if (ori == null || key == null) return null
        return ori.intersect(key.toSet()).toList()
    }


    /**
     * Maps each doc's term set through transform, dropping null values, into a new HashMap; with
     * word it produces the Set<String> that groupDocIdsByTerms expects.
     */
    private fun <K, T> Map<K, Set<QueryTermInfo>>.mapTermsByKey(
        transform: (QueryTermInfo) -> T?
    ): HashMap<K, Set<T>> {
        return mapValuesTo(HashMap()) { (_, termSet) ->
            termSet.mapNotNull(transform).toSet()
        }
    }

    /**
     * Two terms with the same word count once, and synonyms do not count at all.
     */
    private fun <T : QueryTermInfo> countNonSynonymWords(terms: Set<T>): Int {
        return terms.filter { !it.isSynTerm }.map { it.word }.toSet().size
    }

    /**
     * Runs the resource's vector search on the Default dispatcher; a null result becomes an empty
     * list, which combineResults treats as no vector hit.
     */
    private suspend fun vectorSearchInternal(resource: String): List<Int> =
        withContext(Dispatchers.Default) {
            SniffingVectorSearchInternal(resource, this@SniffingAiAskWork)() ?: emptyList()
        }

    /**
     * Recalls documents and chunks concurrently and waits for both; if one throws, coroutineScope
     * cancels the other and rethrows.
     */
    internal suspend fun vectorSearchInternal(
        vectorRecallStrategy: VectorRecallStrategy, searchContext: SearchContext, chunkRecallStrategy: VectorRecallStrategy
    ): Pair<ResultList?, ResultList?> {
        return coroutineScope {
            // 文档与分片的向量召回并发执行
            val docDeferred = async {
                vectorRecallStrategy.recall(searchContext)
            }
            val chunkDeferred = async {
                chunkRecallStrategy.recall(searchContext)
            }
            val docVectorList = docDeferred.await()
            val chunkVectorList = chunkDeferred.await()
            return@coroutineScope Pair(docVectorList, chunkVectorList)
        }
    }

    /**
     * Chooses the merge strategy for one resource. Non-empty vector docs are used directly.
     * Otherwise it takes the condition-filtered branch when the resource is not gallery and either
     * no condition strategy exists or its repeat rule matched. In all other cases it uses the
     * keyword fallback.
     */
    private fun combineResults(
        Resource: String,
        sniffingKey: AISearchSyncCursor?,
        sniffingOther: AISearchSyncCursor?,
        sniffingCondition: AISearchSyncCursor?,
        vectorFilterDocIds: List<Int>?,
    ): SniffingResult? {
        // Vector hits bypass the term scoring and get every ratio set to 1.0, so they pass the
        // ratio check in reportResults.
        if (!vectorFilterDocIds.isNullOrEmpty()) {
            return SniffingResult(
                Resource = Resource,
                docId = vectorFilterDocIds,
                oriTermDocIds = null,
                keyTermDocIds = null,
                oriRatio = 1.0f,
                keyRatio = 1.0f,
                oriPrRatio = 1.0f,
                keyPrRatio = 1.0f,
            )
        }
        // 获取条件召回策略
        val conditionStrategy = sniffingCondition?.searchContext?.syntaxRequest?.recallStrategies?.firstOrNull { it is ConditionRecallStrategy } as? ConditionRecallStrategy

        return when {
            Resource != "gallery" && (conditionStrategy == null || conditionStrategy.getRepeatRuleMatched()) -> {
                // The condition matched but recalled nothing, so the whole resource is dropped.
                if (conditionStrategy?.getRepeatRuleMatched() == true && sniffingCondition?.getLimitCount() == 0) {
                    DmpLog.debug(TAG, "$Resource hit condition but result is null")
                    return null
                }
                //由NORMAL和KEYWORD两路构成
                val keyResult = sniffingKey?.let { processCursor(it, SearchRequestType.NORMAL, vectorFilterDocIds) }
                val otherResult = sniffingOther?.let { processCursor(it, SearchRequestType.KEYWORD, vectorFilterDocIds) }
                queryOriTerms = keyResult?.queryTerms
                queryKeyTerms = otherResult?.queryTerms
                // Both paths present gives the intersection; a missing NORMAL side uses the
                // KEYWORD docs, and otherwise the NORMAL docs are used.
                val filteredDocs = when {
                    keyResult?.queryTerms != null && otherResult?.queryTerms != null -> intersectDocIds(keyResult, otherResult)
                    keyResult?.queryTerms == null -> otherResult?.filteredDocs
                    else -> keyResult?.filteredDocs
                }
                DmpLog.debug(
                    TAG, "res: $Resource queryOriTerms: ${keyResult?.queryTerms} queryKeyTerms: ${otherResult?.queryTerms} " +
                            "filterDocs:{ori: ${keyResult?.filteredDocs} key:${otherResult?.filteredDocs}}"
                )
                // Keeps only docs also present in the condition cache. A null condition cursor,
                // for example after its query failed, makes conditionStrategy null and ends in the
                // null branch here.
                sniffingCondition?.getCacheData()?.let { cache ->
                    val finalFilteredDocs = filteredDocs?.intersect(cache.docIds.toSet()) ?: emptySet()
                    DmpLog.debug(TAG, "hit condition before docs: $filteredDocs condition docs:${cache.docIds.joinToString()}")
                    buildFilteredResult(Resource, finalFilteredDocs, keyResult, otherResult)
                } ?: run {
                    DmpLog.error(TAG, "condition Recall limitSize > 0 but no CombinedResultList")
                    null
                }
            }

            else -> {
                // Gallery, or a condition strategy whose repeat rule did not match, takes the
                // fallback.
                DmpLog.debug(TAG, "$Resource no hit condition return keyword result")
                buildFallbackResult(Resource, sniffingKey, sniffingOther, vectorFilterDocIds)
            }
        }
    }

    /**
     * Restricts each side's hit map to filteredDocs and sets its ratio to the largest distinct
     * non-synonym hit count over that side's termsNum. Example: 3 of 4 gives 0.75. The keyResult
     * values fill the ori fields and the otherResult values fill the key fields, as in
     * buildFallbackResult.
     */
    private fun buildFilteredResult(
        query: String,
        filteredDocs: Set<Int>,
        keyResult: SearchProcessResult?,
        otherResult: SearchProcessResult?,
    ): SniffingResult {
        // With neither path available, an empty result with all ratios at zero is returned rather
        // than null.
        if (keyResult == null && otherResult == null) {
            return SniffingResult(
                Resource = query,
                docId = emptyList(),
                oriTermDocIds = null,
                keyTermDocIds = null,
                oriRatio = 0.0f,
                keyRatio = 0.0f,
                oriPrRatio = 0.0f,
                keyPrRatio = 0.0f,
            )
        }
        val keywordTermsNoDate = keyResult?.hitTerms?.let { HashMap(it.filterKeys(filteredDocs::contains)) }
        val oriTermNoDate = otherResult?.hitTerms?.let { HashMap(it.filterKeys(filteredDocs::contains)) }
        val keyCount = keywordTermsNoDate?.maxTermCount() ?: 0
        val oriCount = oriTermNoDate?.maxTermCount() ?: 0
        val keyRatio = if (keyResult != null && keyResult.termsNum != 0) {
            keyCount.toFloat() / keyResult.termsNum
        } else 0.0f
        val oriRatio = if (otherResult != null && otherResult.termsNum != 0) {
            oriCount.toFloat() / otherResult.termsNum
        } else 0.0f
        return SniffingResult(
            Resource = query,
            docId = filteredDocs.toList(),
            oriTermDocIds = groupDocIdsByTerms(keywordTermsNoDate?.mapTermsByKey { it.word }),
            keyTermDocIds = groupDocIdsByTerms(oriTermNoDate?.mapTermsByKey { it.word }),
            oriRatio = keyRatio, // key, ori不做调整
            keyRatio = oriRatio,
            oriPrRatio = keyResult?.prRatio ?: 0.0f,
            keyPrRatio = otherResult?.prRatio ?: 0.0f,
        )
    }

    /**
     * The median is the element at index size/2 of the weights sorted ascending, which is the
     * upper middle for even sizes. Example: weights [0.1, 0.3, 0.5, 0.9] give 0.5, and a doc
     * passes if any hit term weighs at least 0.5. queryTerms must be non-empty.
     */
    private fun hasWeightAboveMedian(termInfoSet: Set<QueryTermInfo>, queryTerms: List<QueryTermInfo>): Boolean {
        val sortedQueryTerms = queryTerms.sortedBy { it.termWeight }
        val medianWeight = sortedQueryTerms[queryTerms.size / 2].termWeight
        if (termInfoSet.isEmpty()) return false
        return termInfoSet.any { it.termWeight >= medianWeight }
    }

    companion object {
        private const val TAG = "SniffingAiAskWork"
        /**
         * Params key read in doSearch and searchSingleResource; when it is absent, vector recall
         * is off.
         */
        private const val NEED_VECTOR_KEY = "sniffingWithVector"
    }
}
