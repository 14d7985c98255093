/*
 * Generates completion suggestions for a partly typed search input by running several matching
 * strategies at once against the AI-search resources this caller may use, then delivering one
 * list. doWork filters the configured resources by caller package and query-parameter flags. It
 * launches the like, term, termPrefix and appNameMemory strategies as coroutines in scope, and
 * each one appends RecommendQuery entries to resultMap under its own key. After all jobs join, the
 * results pass through a per-caller cache that all instances share. If they are still empty, a
 * tokenized fallback retries the strategies term by term under a 150 ms limit; input with few
 * keyword characters first tries a memory-based fallback. The status field keeps the joining step
 * from finishing twice, and each exit of doWork or of its joining coroutine ends in cancel().
 */
package com.oplus.oss.enginecore.searchengine.query.work

import android.database.Cursor
import android.os.Bundle

import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.oss.AiSearch
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.query.QueryCallback
import com.oplus.oss.enginecore.searchengine.query.RecommendQueryMatcher
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextInvList
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import com.search.queryparser.Query
import com.search.queryparser.utils.TimeRange

import java.util.Objects
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the typed text and an optional parameter bundle; the bundle's boolean flags decide which
 * resources take part when collectAiSearchResources filters them.
 */
class InSearchQueryGenerateWork constructor(caller: String, queryId: String, callback: QueryCallback?, incompleteQuery: String, var queryParams: Bundle?) : QueryGenerateWork(caller, queryId, callback) {
    private val incompleteQuery: String
    /**
     * Returns true only when filterKey is non-null and queryParams holds it as true. A null key, a
     * null bundle or a missing key all give false, which excludes the resource.
     */
    private fun hasBooleanFlag(filterKey: String?, queryParams: Bundle?): Boolean {
        if (filterKey == null) {
            return false
        }
        return (queryParams?.getBoolean(filterKey, false) ?: false)
    }

    /**
     * Combines per-resource candidate queues into at most five items. Empty queues are dropped,
     * the remaining resource ids are ordered by ResourceWeightConfig.sortByWeight, and
     * pollResources draws from their queues. For example, with three resources where one queue is
     * empty, only the other two are ranked and at most five items come back in total, each
     * unwrapped with item().
     */
    private fun mergeScoredResults(data: List<Pair<String, PriorityQueue<QueryCandidate>>>): List<ExtractTextInvList> {
        val resources = LinkedHashMap<String, PriorityQueue<QueryCandidate>>()
        val resIdList = ArrayList<String>()
        for ((key, queue) in data) {
            if (queue.isEmpty()) {
                continue
            }
            resIdList.add(key)
            resources[key] = queue
        }
        val queryLimit = 5
        val topItems: List<QueryCandidate> =
            ResourceWeightConfig.pollResources(ResourceWeightConfig.sortByWeight(resIdList), resources, queryLimit)
        return topItems.map({ candidate -> candidate.item() })
    }

    /**
     * True when the completion-prefix lookup places the word in the general category; a null
     * lookup result compares unequal, so an unmatched word gives false.
     */
    private fun isGeneralPrefixWord(word: String): Boolean {
        val prefixPair: Pair<String, String>? = RecommendQueryMatcher.findCompletionPrefix(word)
        return Objects.equals(prefixPair?.first, "general")
    }

    /**
     * Walks the configured time words in order and stops at the first one that both parses into a
     * TimeRange and passes matchTimeRangeStrategy for these resources. buildScheduleResult
     * combines that time word with word into one suggestion, stored under the strategy key with an
     * empty ground-truth list. If no time word qualifies, nothing is added.
     */
    private suspend fun doMatchScheduleStrategy(strategy: String, resources: Map<String, Int>, word: String): Unit {
        var scheduleArrangeResult: String? = null
        for (timeWord: String in RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().timeWords) {
            val timeRange: TimeRange? = RecommendQueryMatcher.parseTimeRange(timeWord)
            if (timeRange == null) {
                DmpLog.info(
                    "InSearchQueryGenerateWork",
                    "[caller=$queryId] parse $timeWord failed."
                )
                // A time word that cannot be parsed is logged and skipped; it does not end the
                // whole strategy.
                continue
            }
            if (matchTimeRangeStrategy(timeRange, resources)) {
                scheduleArrangeResult = buildScheduleResult(timeWord, word)
                break
            }
        }
        DmpLog.debug("InSearchQueryGenerateWork", "doMatchScheduleStrategy with ret=$scheduleArrangeResult")
        if (scheduleArrangeResult != null) {
            val queries = resultMap.computeIfAbsent(strategy, { ArrayList() })
            val gtList: MutableList<GroundTruth> = ArrayList<GroundTruth>()
            queries.add(RecommendQuery(scheduleArrangeResult, gtList))
        }
    }

    /**
     * Retries the given strategies once for each parsed term of incompleteQuery, heaviest term
     * first, and returns the merged results of the first term that yields anything. Each attempt
     * clears the per-strategy lists in resultMap, runs the strategies concurrently with that one
     * term, waits for all of them, then joins the lists in strategy-list order. An empty list
     * comes back when parsing gives no terms, every term is filtered out, the work stops, or no
     * term produces a result.
     */
    private suspend fun doMatchTokenizedFallback(resources: Map<String, Int>, tokenizedFallbackStrategyList: List<String>, t0: Long): List<RecommendQuery> {
        val parsedQuery: Query? = parseQueryForFallback(incompleteQuery)
        val allTerms = parsedQuery?.terms
        // A parse failure yields null and is handled the same as an empty term list.
        if (allTerms.isNullOrEmpty()) {
            val t1 = System.currentTimeMillis()
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy failed, no valid terms from parser, cost=${t1 - t0}ms")
            return ArrayList<RecommendQuery>()
        }
        // Terms shorter than two characters or containing any stop word are dropped, and the rest
        // are ordered by termWeight, highest first. For example, a one-character term and a term
        // containing 中 are both removed, and the others are tried by descending weight.
        val validTerms = allTerms.filter({ info -> hasNoStopWord(info.word) })
            .sortedByDescending({ info -> info.termWeight })
            .map({ info -> info.word })
        if (validTerms.isEmpty()) {
            val t1 = System.currentTimeMillis()
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy failed, no valid terms after filtering, cost=${t1 - t0}ms")
            return ArrayList<RecommendQuery>()
        }
        DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy filtered and sorted by weight terms: $validTerms")
        for ((index, term) in validTerms.withIndex()) {
            // The stop check runs before each term; a stopped work leaves the loop and returns an
            // empty list, not partial results.
            if (isStopped()) {
                val t1 = System.currentTimeMillis()
                DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy stopped during iteration, cost=${t1 - t0}ms")
                break
            }
            DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy trying term[$index/${validTerms.size}]: '$term'")
            for (strategy in tokenizedFallbackStrategyList) {
                // Clearing first keeps lists from an earlier term, or from the first pass in
                // doWork, out of this term's merge.
                resultMap[strategy]?.clear()
            }
            val jobs: MutableList<Job> = ArrayList<Job>(tokenizedFallbackStrategyList.size)
            for (strategy in tokenizedFallbackStrategyList) {
                val currentTerm = term
                val job: Job = scope.launch {
                    // Each branch writes under the key equal to its strategy name. A name with no
                    // branch here, such as appNameMemory when doWork passes its full list,
                    // launches a job that adds nothing.
                    when (strategy) {
                        "like" -> matchLikeStrategy(strategy, resources, currentTerm)
                        "term" -> matchTermStrategyWithQuery(resources, currentTerm)
                        "termPrefix" -> matchTermPrefixStrategyWithQuery(resources, currentTerm)
                    }
                }
                jobs.add(job)
            }
            // All strategy jobs must finish before resultMap is read; otherwise a list could be
            // merged while it is still being filled.
            jobs.joinAll()
            val statsBuilder: StringBuilder = StringBuilder()
            val merged: MutableList<RecommendQuery> = ArrayList<RecommendQuery>()
            for (strategy in tokenizedFallbackStrategyList) {
                val queries: List<RecommendQuery>? = resultMap[strategy]
                val cnt = if (queries == null) 0 else queries.size
                statsBuilder.append("$strategy=$cnt, ")
                if (!queries.isNullOrEmpty()) {
                    merged.addAll(queries)
                }
            }
            DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy term='$term' strategy results: [${statsBuilder.toString().trimEnd(',', ' ')}], total=${merged.size}")
            // The first term with any result wins, and later, lighter terms are not tried.
            if (merged.isNotEmpty()) {
                val t1 = System.currentTimeMillis()
                DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy found result with term: $term, count: ${merged.size}, cost=${t1 - t0}ms")
                return merged
            }
        }
        val t1 = System.currentTimeMillis()
        DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] matchTokenizedFallbackStrategy end with no result, cost=${t1 - t0}ms")
        return ArrayList<RecommendQuery>()
    }

    /**
     * Launches the strategies without waiting for them: doWork returns once it has started a
     * joining coroutine in scope, and that coroutine finishes the work and delivers the result.
     */
    override suspend fun doWork() {
        if (isStopped()) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] Work already cancelled, stop it"
            )
            this.cancel()
            return
        }
        // A work still in IDLE status at this point is treated as a stop checkpoint and is
        // cancelled instead of run.
        if (status == WorkStatus.IDLE) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] Stop checkpoint to stop"
            )
            cancel();
            return
        }
        status = WorkStatus.RUNNING
        val aiSearchResources: List<String> = collectAiSearchResources()
        val resources: Map<String, Int> = buildResourceMap(aiSearchResources)
        // With no usable resource no strategy can match, so the work ends without calling
        // deliverResult.
        if (resources.isEmpty()) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] work finished due to empty resources"
            )
            cancel()
            return
        }
        // The four strategies run concurrently and share resultMap, each under its own key; the
        // same list is later passed to the fallback.
        val strategies: List<String> = listOf("like", "term", "termPrefix", "appNameMemory");
        val jobs: MutableList<Job> = ArrayList<Job>(strategies.size);
        for (strategy: String in strategies) {
            val job: Job = scope.launch {
                DmpLog.info(
                    "InSearchQueryGenerateWork",
                    "[caller=$queryId] start match strategy $strategy"
                )
                val startTime: Long = System.currentTimeMillis()
                when (strategy) {
                    "like" -> matchLikeStrategy(strategy, resources, incompleteQuery)
                    "term" -> matchTermStrategy(resources)
                    "termPrefix" -> matchTermPrefixStrategy(resources)
                    "appNameMemory" -> matchAppNameMemoryStrategy(resources)
                }
                DmpLog.info(
                    "InSearchQueryGenerateWork",
                    "[caller=$queryId] finish strategy $strategy cost ${System.currentTimeMillis() - startTime}ms"
                )
            }
            jobs.add(job)
        }
        scope.launch {
            jobs.joinAll()
            // If status became FINISHED while the jobs ran, this joiner delivers nothing and only
            // cancels. Otherwise it sets FINISHED itself before collecting the results.
            if (status == WorkStatus.FINISHED) {
                DmpLog.debug(
                    "InSearchQueryGenerateWork",
                    "[caller=$queryId] early stopped due to hasFinished=true"
                )
                cancel()
                return@launch
            }
            status = WorkStatus.FINISHED
            val staticResult: List<RecommendQuery> = collectStaticResults(strategies)
            // The cache may replace an empty result with an earlier one for the same caller; see
            // updateResultCache.
            val updatedResult: List<RecommendQuery> = updateResultCache(staticResult)
            if (updatedResult.isNotEmpty()) {
                deliverResult(updatedResult)
                cancel();
                return@launch
            }
            // Reached only when neither the strategies nor the cache produced anything; the
            // fallback gets the same resources and strategy list.
            val fallbackResult: List<RecommendQuery> = matchTokenizedFallbackStrategy(resources, strategies)
            if (fallbackResult.isNotEmpty()) {
                deliverResult(fallbackResult)
                cancel();
                return@launch
            }
            // deliverResult is still called, with the empty list, when every path came up empty.
            deliverResult(updatedResult)
            cancel();
        }
    }

    /**
     * Returns the ids of configured AI-search resources usable for this request, in configuration
     * order. A resource is kept only when both conditions hold: its package matches the caller or
     * is one AppAccessManager intercepts, and its filter key is set to true in queryParams.
     */
    private fun collectAiSearchResources(): List<String> {
        DmpLog.debug(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] queryGenerate queryParams = $queryParams"
        )
        val aiSearchConfig: AiSearch = RUSManager.getInstance().getRUSConfig().getAISearchConfig();
        AppAccessManager.refreshAccessControlApps()
        DmpLog.info(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] queryGenerate configured resource = "
                    + aiSearchConfig.getAiSearchResource().keys.toList()
        )
        val filtered: LinkedHashMap<String, AIResourceConfig> =
            LinkedHashMap<String, AIResourceConfig>()
        for ((key, value) in aiSearchConfig.getAiSearchResource()) {
            if ((AppAccessManager.isPackageMatching(value.getPackage(), caller) || AppAccessManager.shouldIntercept(value.getPackage())) && hasBooleanFlag(value.getFilterKey(), queryParams)) {
                filtered[key] = value
            }
        }
        DmpLog.info(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] queryGenerate filtered resource = " + filtered.keys.toList().toString()
        )
        return filtered.keys.toList()
    }

    /**
     * Returns the result to deliver, using a static per-caller cache to cover empty results while
     * the user keeps typing. A non-empty result replaces the cache entry and passes through
     * unchanged. An empty result is swapped for the cached list only if the entry is at most 5000
     * ms old and the current input strictly extends the cached query; otherwise an existing entry
     * is removed. For example, after caching for 'abc' at t, an empty result for 'abcd' at t+3000
     * returns the cached list, while 'abcd' at t+6000, 'abd', or 'abc' again clear it.
     */
    private fun updateResultCache(result: List<RecommendQuery>): List<RecommendQuery> {
        // General-prefix input skips the cache in both directions: the entry is dropped and the
        // result is returned as is, even when it is non-empty.
        if (isGeneralPrefixWord(incompleteQuery)) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] skip cache and clear for general prefix word: '$incompleteQuery'"
            )
            lastResultCache.remove(caller);
            return result;
        }
        val currentTime: Long = System.currentTimeMillis();
        val cache: LastSuccessCache? = lastResultCache.get(caller);
        if (result.isNotEmpty()) {
            // A copy of the list is stored, so later changes to result do not alter the cache.
            lastResultCache.put(caller, LastSuccessCache(incompleteQuery, result.toList(), currentTime));
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] update cache: query='$incompleteQuery', count=${result.size}"
            )
            return result;
        }
        if (cache == null) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] no result and no cache available"
            )
            return result;
        }
        val timeDiff: Long = (currentTime - cache.timestamp);
        val timeoutMs: Long = 5000L;
        if (timeDiff > timeoutMs) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] cache expired: timeCost=${timeDiff}ms, clear cache"
            )
            lastResultCache.remove(caller);
            return result;
        }
        if (!isPrefixExtension(cache.query, incompleteQuery)) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] not append input: last='${cache.query}', current='$incompleteQuery', clear cache")
            lastResultCache.remove(caller);
            return result;
        }
        DmpLog.info(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] use cached result: last='${cache.query}', current='$incompleteQuery', count=${cache.result.size}, timeCost=${timeDiff}ms"
        )
        // A new mutable copy is returned, so a caller cannot change the cached list through it.
        return cache.result.toMutableList();
    }

    /**
     * Suggests memories for a stored app name. It reads the appNameCom column of the AI memory
     * resource, collects distinct non-blank names in row order, and picks the first name that
     * contains the input or is contained in it, ignoring case; for example, input 'notes' matches
     * a stored 'Notes App'. The single suggestion is the quoted name plus a fixed suffix, stored
     * under appNameMemory with no ground truth. Nothing is added when the work is stopped, when
     * that resource is not among the filtered ones, or when no name matches.
     */
    @Suppress("NewApi")
    private fun matchAppNameMemoryStrategy(resources: Map<String, Int>): Unit {
        if (isStopped()) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchAppNameMemoryStrategy ignored."
            )
            return;
        }
        val resId = resources["com.oplus.aimemory#donate_AIMemory"] ?: run {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchAppNameMemoryStrategy ignored, AIMEM not in resources."
            )
            return
        }
        val cursor: Cursor = MetaInfoTableAdapter.queryPage(resId, arrayOf("appNameCom"), 0, 1000)
        val appNames: MutableSet<String> = mutableSetOf()
        while (cursor.moveToNext()) {
            val appName: String? = cursor.getString(0)
            if (!appName.isNullOrBlank()) {
                appNames.add(appName)
            }
        }
        cursor.close()
        if (appNames.isEmpty()) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=" + queryId + "] matchAppNameMemoryStrategy no valid appNames found."
            )
            return
        }
        val matchedAppName = appNames.firstOrNull { name ->
            incompleteQuery.contains(name, ignoreCase = true) || name.contains(incompleteQuery, ignoreCase = true)
        }
        if (matchedAppName == null) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchAppNameMemoryStrategy no appName matched for: $incompleteQuery"
            )
            return
        }
        val query = "'${matchedAppName}'中的记忆"
        DmpLog.info(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] matchAppNameMemoryStrategy matched appName: $matchedAppName, query: $query"
        )
        resultMap.computeIfAbsent("appNameMemory") { ArrayList() }.add(RecommendQuery(query, mutableListOf()))
    }

    /**
     * Searches every given resource concurrently for texts matching likeText within the last
     * 86400000 ms (24 hours) up to now. It keeps the top five across resources through
     * mergeScoredResults and turns each into a suggestion under the strategy key, with one ground
     * truth naming its source resource. Keywords come from getKeywords with prefix passed through
     * and are read at the same index as the items; an item whose keyword is null is skipped.
     */
    private suspend fun matchLikeStrategy(strategy: String, resources: Map<String, Int>, likeText: String, prefix: String? = null): Unit {
        if (isStopped()) {
            DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchLikeStrategy ignored.")
            return;
        }
        val endTime: Long = System.currentTimeMillis();
        val startTime: Long = endTime - 86400000;
        val res2Texts: List<Pair<String, PriorityQueue<QueryCandidate>>> = resources.map { entry ->
            scope.async {
                Pair(entry.key, acquireLinkedList(entry.value, likeText, startTime, endTime))
            }
        }.awaitAll()
        val rstText: List<ExtractTextInvList> = mergeScoredResults(res2Texts)
        DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] matchLikeStrategy end with ${rstText.size}")
        if (rstText.isEmpty()) {
            return;
        }
        val keywords: List<String?> = getKeywords(rstText, prefix)
        // computeIfAbsent creates the list on first use, so later calls for the same key add to it
        // instead of replacing it.
        val queries = resultMap.computeIfAbsent(strategy, { ArrayList() })
        for ((index, item) in rstText.withIndex()) {
            val keyword: String? = keywords[index]
            if (keyword != null) {
                val gtList = mutableListOf<GroundTruth>(GroundTruth(ConfigManager.getInstance().getResource(item.resId), item.textType, item.extractText))
                queries.add(RecommendQuery(keyword, gtList))
            }
        }
    }

    /**
     * Memory-based fallback for input made mostly of non-keyword characters. It picks up to two
     * AI-memory items: the best from the recent pool, then the best from the early pool whose text
     * differs. It returns their stored titles as suggestions. It needs the AI memory resource
     * among res and a title store field; a missing field id or -1 means no titles can be read, so
     * it returns an empty list.
     */
    private fun matchLowValidCharMemoryFallback(res: Map<String, Int>): List<RecommendQuery> {
        if (isStopped()) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchLowValidCharMemoryFallback ignored due to stop"
            )
            return ArrayList<RecommendQuery>()
        }
        val resId = (res["com.oplus.aimemory#donate_AIMemory"]) ?: run {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchLowValidCharMemoryFallback ignored, AIMEM not in resources"
            )
            return ArrayList<RecommendQuery>()
        }
        val indexConfig: IndexConfig? = ConfigManager.getInstance().getIndexConfig(resId)
        val titleFieldId: Int? = indexConfig?.getStoreFieldId("title")
        if (titleFieldId == null || titleFieldId == -1) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchLowValidCharMemoryFallback ignored, cannot get title field"
            )
            return ArrayList<RecommendQuery>()
        }
        val topK = 2
        val now = System.currentTimeMillis()
        // Both pools go through the same exclude, filter, sort-and-limit and queue-conversion
        // steps; they differ only in the final boolean passed to getExtractTextInvListByTimeOrder.
        val recentDocs = DatabaseManager.getInstance().getExtractTextInvListByTimeOrder(resId, 10, topK, false)
        val recentFiltered = excludeRecentDocs("com.oplus.aimemory#donate_AIMemory", resId, recentDocs)
        val recentFiltered2 = filterDocs("com.oplus.aimemory#donate_AIMemory", resId, recentFiltered)
        val recentTopDocs = sortAndLimit(recentFiltered2)
        val recentLists = toQueueList(resId, recentTopDocs)
        val earlyDocs = DatabaseManager.getInstance().getExtractTextInvListByTimeOrder(resId, 10, topK, true)
        val earlyFiltered = excludeRecentDocs("com.oplus.aimemory#donate_AIMemory", resId, earlyDocs)
        val earlyFiltered2 = filterDocs("com.oplus.aimemory#donate_AIMemory", resId, earlyFiltered)
        val earlyTopDocs = sortAndLimit(earlyFiltered2)
        val oldLists = toQueueList(resId, earlyTopDocs)
        DmpLog.debug(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] matchLowValidCharMemoryFallback recentLists=${recentLists.size}, oldLists=${oldLists.size}"
        )
        if (recentLists.isEmpty() && oldLists.isEmpty()) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchLowValidCharMemoryFallback no memories available"
            )
            return ArrayList<RecommendQuery>()
        }
        val selectedItems = ArrayList<ExtractTextInvList>()
        if (recentLists.isNotEmpty()) {
            // Only the top candidate of the recent pool is taken.
            val recentQueue = buildQueue(recentLists, now)
            recentQueue.poll()?.item()?.let { selectedItems.add(it) }
        }
        if (oldLists.isNotEmpty()) {
            val oldQueue = buildQueue(oldLists, now)
            // Take the best older memory whose text differs from the recent one
            while (oldQueue.isNotEmpty()) {
                val item = oldQueue.poll()?.item() ?: break
                if (selectedItems.isEmpty() || selectedItems.all { it.extractText != item.extractText }) {
                    selectedItems.add(item)
                    break
                }
            }
        }
        DmpLog.debug(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] matchLowValidCharMemoryFallback selected ${selectedItems.size} items"
        )

        if (selectedItems.isEmpty()) {
            return ArrayList<RecommendQuery>()
        }
        // Each item is keyed by its first docId not already taken by an earlier item, so two items
        // never share a document. An item whose docIds are empty or all taken is skipped.
        val docToItemMap = mutableMapOf<Int, ExtractTextInvList>()
        for (item in selectedItems) {
            val docId = item.docIds.firstOrNull { it !in docToItemMap } ?: continue
            docToItemMap[docId] = item
        }
        if (docToItemMap.isEmpty()) {
            DmpLog.debug(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchLowValidCharMemoryFallback no valid docIds"
            )
            return ArrayList<RecommendQuery>()
        }
        // Null entries among the returned records are dropped before titles are read.
        val records = DatabaseManager.getInstance()
            .getMetaRecordsByFilter(resId, docToItemMap.keys.toIntArray(), arrayOf("title"))
            .filterNotNull()
        val result = ArrayList<RecommendQuery>()
        for (record in records) {
            val titleData = record.getFieldValue(titleFieldId.toShort())
            if (titleData is String) {
                // Records are matched back to items through record.size(), the same value stored
                // as the document field of the ground truth. A record with no String title or no
                // matching item adds nothing.
                docToItemMap[record.size()]
                    ?.let { item ->
                        result.add(
                            RecommendQuery(
                                titleData, mutableListOf(
                                    GroundTruth(
                                        "com.oplus.aimemory#donate_AIMemory", item.textType, item.extractText, record.size()
                                    )
                                )
                            )
                        )
                    }
            }
        }
        DmpLog.info(
            "InSearchQueryGenerateWork",
            "[caller=$queryId] matchLowValidCharMemoryFallback result: ${result.size}"
        )
        return result
    }

    /**
     * Suggests titles of AI-memory documents drawn through getRandomExtractTextInvlist from the
     * last 24 hours, after the same exclude, filter and sort-and-limit steps as the low-valid-char
     * fallback. It keeps up to five distinct docIds from the built queue, reads their titles, and
     * appends one suggestion per titled record under the strategy key. Each suggestion has a
     * ground truth pointing at its document. Nothing is added when the work is stopped, when the
     * title field is unavailable, or when no candidate survives filtering.
     */
    private fun matchRandomMemoryStrategy(strategy: String, resId: Int, word: String): Unit {
        if (isStopped()) {
            DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchRandomMemoryStrategy ignored.")
            return;
        }
        val indexConfig: IndexConfig? = ConfigManager.getInstance().getIndexConfig(resId)
        val titleFieldId: Int? = indexConfig?.getStoreFieldId("title")
        if (titleFieldId == null || titleFieldId == -1) {
            DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchRandomMemoryStrategy ignored, cannot get title field")
            return;
        }
        val currentTime = System.currentTimeMillis()
        val startTime = currentTime - 86400000
        val invLists = DatabaseManager.getInstance().getRandomExtractTextInvlist(resId, 10, startTime)
        val filteredFirst = excludeRecentDocs("com.oplus.aimemory#donate_AIMemory", resId, invLists)
        val filteredFinal = filterDocs("com.oplus.aimemory#donate_AIMemory", resId, filteredFirst)
        val toPairs = toQueueList(resId, sortAndLimit(filteredFinal))
        DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] matchRandomMemoryStrategy end with ${toPairs.size}")
        if (toPairs.isEmpty()) {
            return;
        }
        val pq = buildQueue(toPairs, currentTime)
        val docToItem = LinkedHashMap<Int, ExtractTextInvList>()
        for (candidate in pq) {
            val inv = candidate.item()
            val docId = inv.docIds.find { it !in docToItem } ?: continue
            docToItem[docId] = inv
            if (docToItem.size >= 5) {
                break
            }
        }
        val recordList = DatabaseManager.getInstance().getMetaRecordsByFilter(resId, docToItem.keys.toIntArray(), arrayOf("title"))

        val queries = resultMap.computeIfAbsent(strategy, { ArrayList() })
        val intentQueries = recordList.filterNotNull().mapNotNull { record ->
            (record.getFieldValue(titleFieldId.toShort()) as? String)?.let { title ->
                docToItem[record.size()]?.let { inv ->
                    RecommendQuery(title, mutableListOf(GroundTruth("com.oplus.aimemory#donate_AIMemory", inv.textType, inv.extractText, record.size())))
                }
            }
        }

        queries.addAll(intentQueries);
    }

    /**
     * Same flow as matchLikeStrategy, but each resource is asked through qtIntent for candidates
     * within the last 24 hours with no match text, and word goes to getKeywords in place of a
     * prefix.
     */
    private suspend fun matchRandomStrategy(strategy: String, resources: Map<String, Int>, word: String?): Unit {
        if (isStopped()) {
            DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchRandomStrategy ignored.")
            return;
        }
        val endTime: Long = System.currentTimeMillis();
        val startTime: Long = endTime - 86400000;
        val res2Texts: List<Pair<String, PriorityQueue<QueryCandidate>>> = resources.map { entry ->
            scope.async {
                Pair(entry.key, qtIntent(entry.value, startTime, endTime))
            }
        }.awaitAll()
        val rstText: List<ExtractTextInvList> = mergeScoredResults(res2Texts)
        DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] matchRandomStrategy end with ${rstText.size}")
        if (rstText.isEmpty()) {
            return;
        }
        val keywords: List<String?> = getKeywords(rstText, word)
        val queries = resultMap.computeIfAbsent(strategy, { ArrayList() })
        for ((index, item) in rstText.withIndex()) {
            val keyword: String? = keywords[index]
            if (keyword != null) {
                val gtList = mutableListOf<GroundTruth>(GroundTruth(ConfigManager.getInstance().getResource(item.resId), item.textType, item.extractText))
                queries.add(RecommendQuery(keyword, gtList))
            }
        }
    }

    /**
     * Handles input that starts with a completion prefix. findCompletionPrefix gives a category
     * and the prefix, and only resources listed in categoryTerms for that category are kept. The
     * rest of the input after the prefix is then searched with matchLikeStrategy under termPrefix,
     * with the prefix passed on for keyword building. For example, a five-character input whose
     * prefix has two characters searches its last three characters.
     */
    private suspend fun matchTermPrefixStrategy(res: Map<String, Int>): Unit {
        val rst: Pair<String, String>? = RecommendQueryMatcher.findCompletionPrefix(incompleteQuery)
        if (rst == null) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermPrefixStrategy failed without invalid term.")
            return;
        }
        val valueRes: MutableMap<String, Int> = LinkedHashMap<String, Int>()
        for (entry: Map.Entry<String, Int> in res.entries) {
            if (RecommendQueryMatcher.categoryTerms[rst.first]?.contains(entry.key) != true) {
                continue
            }
            valueRes.put(entry.key, entry.value)
        }
        if (valueRes.isEmpty()) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermPrefixStrategy failed without valid resources.")
            return;
        }
        val prefix: String = rst.second
        val like: String = incompleteQuery.substring(prefix.length)
        DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermPrefixStrategy with prefix=$prefix, like=$like")
        matchLikeStrategy("termPrefix", valueRes, like, prefix);
    }

    /**
     * Same as matchTermPrefixStrategy but on the given query, so the tokenized fallback can try a
     * single term.
     */
    private suspend fun matchTermPrefixStrategyWithQuery(res: Map<String, Int>, query: String): Unit {
        val rst: Pair<String, String>? = RecommendQueryMatcher.findCompletionPrefix(query)
        if (rst == null) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermPrefixStrategyWithQuery failed without invalid term.")
            return;
        }
        val valueRes: MutableMap<String, Int> = LinkedHashMap<String, Int>()
        for (entry: Map.Entry<String, Int> in res.entries) {
            if (RecommendQueryMatcher.categoryTerms[rst.first]?.contains(entry.key) != true) {
                continue
            }
            valueRes.put(entry.key, entry.value)
        }
        if (valueRes.isEmpty()) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermPrefixStrategyWithQuery failed without valid resources.")
            return;
        }
        val prefix: String = rst.second
        val like: String = query.substring(prefix.length)
        DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermPrefixStrategyWithQuery with prefix=$prefix, like=$like")
        matchLikeStrategy("termPrefix", valueRes, like, prefix);
    }

    private suspend fun matchTermStrategy(res: Map<String, Int>): Unit {
        val rst: Pair<String, String>? = RecommendQueryMatcher.matchPrefixPair(incompleteQuery)
        if (rst == null) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermStrategy failed with invalid term.")
            return;
        }
        val valueRes: MutableMap<String, Int> = LinkedHashMap<String, Int>()
        for (entry: Map.Entry<String, Int> in res.entries) {
            if (RecommendQueryMatcher.categoryTerms[rst.first]?.contains(entry.key) != true) {
                continue
            }
            valueRes.put(entry.key, entry.value)
        }
        if (valueRes.isEmpty()) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermStrategy failed with invalid resources.")
            return;
        }
        when (rst.first) {
            "memory" -> {
                val valueResId: Int? = valueRes["com.oplus.aimemory#donate_AIMemory"]
                if (valueResId != null) {
                    matchRandomMemoryStrategy("term", valueResId, rst.second);
                }
                return;
            }
            "todo", "schedule", "calendar" -> {
                doMatchScheduleStrategy("term", valueRes, rst.second);
                return;
            }
            "timeInterval" -> {
                val timeRange: TimeRange? = RecommendQueryMatcher.parseTimeRange(rst.second)
                if (timeRange == null) {
                    DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermStrategy failed, parse time range failed.")
                    return;
                }
                matchTimeIntervalStrategy("term", timeRange, rst.second, valueRes);
                return;
            }
            "general" -> {
                matchRandomStrategy("term", valueRes, rst.second);
                return;
            }
        }
    }

    /**
     * Same dispatch as matchTermStrategy, applied to a given query instead of incompleteQuery so
     * the tokenized fallback can run it once per term.
     */
    private suspend fun matchTermStrategyWithQuery(res: Map<String, Int>, query: String): Unit {
        val rst: Pair<String, String>? = RecommendQueryMatcher.matchPrefixPair(query)
        if (rst == null) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermStrategyWithQuery failed with invalid term.")
            return;
        }
        val valueRes: MutableMap<String, Int> = LinkedHashMap<String, Int>()
        for (entry: Map.Entry<String, Int> in res.entries) {
            if (RecommendQueryMatcher.categoryTerms[rst.first]?.contains(entry.key) != true) {
                continue
            }
            valueRes.put(entry.key, entry.value)
        }
        if (valueRes.isEmpty()) {
            DmpLog.debug("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermStrategyWithQuery failed with invalid resources.")
            return;
        }
        when (rst.first) {
            "memory" -> {
                val valueResId: Int? = valueRes["com.oplus.aimemory#donate_AIMemory"]
                if (valueResId != null) {
                    matchRandomMemoryStrategy("term", valueResId, rst.second);
                }
                return;
            }
            "todo", "schedule", "calendar" -> {
                doMatchScheduleStrategy("term", valueRes, rst.second);
                return;
            }
            "timeInterval" -> {
                val timeRange: TimeRange? = RecommendQueryMatcher.parseTimeRange(rst.second)
                if (timeRange == null) {
                    DmpLog.info("InSearchQueryGenerateWork", "[caller=$queryId] do matchTermStrategyWithQuery failed, parse time range failed.")
                    return;
                }
                matchTimeIntervalStrategy("term", timeRange, rst.second, valueRes);
                return;
            }
            "general" -> {
                matchRandomStrategy("term", valueRes, rst.second);
                return;
            }
        }
    }

    /**
     * Fallback run after an empty first pass. If at most half the characters of the input are
     * keyword characters, matchLowValidCharMemoryFallback is tried first, and its result is
     * returned when non-empty. Otherwise the term-by-term retry runs under a 150 ms limit; on
     * timeout withTimeoutOrNull yields null and an empty list is returned. The memory fallback
     * runs outside that limit.
     */
    private suspend fun matchTokenizedFallbackStrategy(resources: Map<String, Int>, tokenizedFallbackStrategyList: List<String>): List<RecommendQuery> {
        val t0 = System.currentTimeMillis()
        var result: List<RecommendQuery> = ArrayList<RecommendQuery>()
        if (isStopped()) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchTokenizedFallbackStrategy ignored due to stop"
            )
            return result
        }
        if (isLowValidCharInput(incompleteQuery)) {
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] isLowValidCharInput=true, trying low valid char memory fallback first"
            )
            val lowValidCharResult: List<RecommendQuery> =
                matchLowValidCharMemoryFallback(resources)
            if (lowValidCharResult.isNotEmpty()) {
                val t1 = System.currentTimeMillis()
                DmpLog.info(
                    "InSearchQueryGenerateWork",
                    "[caller=$queryId] low valid char memory fallback success, count=${lowValidCharResult.size}, cost=${t1 - t0}ms"
                )
                return lowValidCharResult
            }
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] low valid char memory fallback no result, continue with tokenized fallback"
            )
        }
        result = withTimeoutOrNull<List<RecommendQuery>?>(150L, { doMatchTokenizedFallback(resources, tokenizedFallbackStrategyList, t0) }) ?: run {
            val t1 = System.currentTimeMillis()
            DmpLog.info(
                "InSearchQueryGenerateWork",
                "[caller=$queryId] matchTokenizedFallbackStrategy timeout, cost=${t1 - t0}ms, returning empty"
            )
            mutableListOf<RecommendQuery>()
        }
        return result
    }

    /**
     * Builds a query-parser JSON request for the input and parses it through QueryParserProxy. The
     * request has one search field per configured tokenize strategy, all on ConditionFieldName
     * with boost 1.0, combined as UnionFieldStrategy against the calendar index. Any exception
     * while filling the request or parsing is logged and yields null.
     */
    private fun parseQueryForFallback(query: String): Query? {
        val strategies: MutableList<String> = RUSManager.getInstance().getRUSConfig().getAISearchConfig().getTokenizeStrategies()
        val searchStrategy = JSONArray()
        for (strategy in strategies) {
            val fieldObj = JSONObject()
            fieldObj.put("strategy", strategy)
            fieldObj.put("fieldName", "ConditionFieldName")
            fieldObj.put("fieldBoost", 1.0)
            searchStrategy.put(fieldObj)
        }
        val strategysName = "UnionFieldStrategy"
        val strategyJson = JSONObject()
        strategyJson.put("searchFields", searchStrategy)
        strategyJson.put("fieldRelation", strategysName)
        val queryJson = JSONObject()
        try {
            queryJson.put("index", "calendar")
            queryJson.put("keyword", query)
            queryJson.put("searchStrategy", strategyJson)
        } catch (exception: Exception) {
            DmpLog.error("InSearchQueryGenerateWork",
                "[caller=${queryId}] parseQueryForFallback json generate fail: $exception")
            return null
        }
        try {
            return QueryParserProxy.getInstance().parseJson(queryJson)
        } catch (exception: Exception) {
            DmpLog.error("InSearchQueryGenerateWork",
                "[caller=${queryId}] parseQueryForFallback parse fail: $exception")
        }
        return null
    }

    /**
     * The constructor argument is copied into the private read-only field and never changes
     * afterwards.
     */
    init {
        this.incompleteQuery = incompleteQuery
    }

    override fun getIncompleteQuery(): String = incompleteQuery

    // Entry points for the pipeline helpers in FinishQueryJobs.kt and FallbackStrategy.kt.
    internal fun applyResultCache(result: List<RecommendQuery>) = updateResultCache(result)
    internal suspend fun callMatchTokenizedFallbackStrategy(res: Map<String, Int>, strategies: List<String>) =
        matchTokenizedFallbackStrategy(res, strategies)
    internal suspend fun callMatchTermPrefixStrategyWithQuery(res: Map<String, Int>, term: String) =
        matchTermPrefixStrategyWithQuery(res, term)
    /**
     * No prefix is passed, so getKeywords receives null for these calls.
     */
    internal suspend fun callMatchLikeStrategyOptional(strategy: String, res: Map<String, Int>, term: String) =
        matchLikeStrategy(strategy, res, term)
    internal suspend fun callMatchTermStrategyWithQuery(res: Map<String, Int>, term: String) = matchTermStrategyWithQuery(res, term)
    internal fun callMatchAppNameMemory(res: Map<String, Int>) = matchAppNameMemoryStrategy(res)

    companion object {
        // hasNoStopWord rejects any term that contains one of these as a substring, so single
        // characters and multi-character entries such as 什么 both apply; for example, 中国 is
        // rejected because it contains 中.
        private val stopWords: Set<String> = setOf(
            "你", "我", "他", "她", "它", "的", "了", "是", "在", "有", "和",
            "找", "与", "但", "而", "也", "就", "都", "这", "那", "什么", "怎么",
            "搜", "哪", "为", "把", "到", "从", "对", "跟", "着", "过", "中", "如何",
            "查"
        )
        // One cache entry: the query that produced the result, the stored copy of that result, and
        // the time it was stored in milliseconds.
        private data class LastSuccessCache(val query: String, val result: List<RecommendQuery>, val timestamp: Long)

        // Last non-empty result per caller, reused while the input only extends the cached query
        private val lastResultCache: ConcurrentHashMap<String, LastSuccessCache> = ConcurrentHashMap<String, LastSuccessCache>()
        // Accepts a term only if it has at least two characters and contains none of the stop
        // words; a two-character term free of them passes.
        private fun hasNoStopWord(word: String): Boolean {
            if (word.length < 2) {
                return false
            }
            for (stopWord: String in stopWords) {
                if (word.contains(stopWord)) {
                    return false
                }
            }
            return true
        }

        // True only when currentQuery starts with cachedQuery and is strictly longer. Equal input
        // is not an extension, so repeating the same text clears the cache.
        private fun isPrefixExtension(cachedQuery: String, currentQuery: String): Boolean {
            return currentQuery.startsWith(cachedQuery) && currentQuery.length > cachedQuery.length
        }

        // Fraction of characters accepted by TextExtractClient.isKeywordChar, from 0 to 1, with 0
        // for empty input. For example, 2 accepted characters out of 4 give 0.5.
        private fun computeValidCharRatio(query: String): Float {
            if (query.isEmpty()) {
                return 0f
            }
            var validCount = 0
            for (index in query.indices) {
                val char = query[index]
                if (TextExtractClient.isKeywordChar(char)) {
                    validCount++
                }
            }
            return validCount.toFloat() / query.length
        }

        // Low when at most half the characters are keyword characters, so the 0.5 example counts
        // as low. Empty input returns false before any ratio is computed, even though its ratio
        // would be 0.
        private fun isLowValidCharInput(query: String): Boolean {
            if (query.isEmpty()) {
                return false
            }
            val ratio = computeValidCharRatio(query)
            return ratio <= 0.5f
        }
    }
}
