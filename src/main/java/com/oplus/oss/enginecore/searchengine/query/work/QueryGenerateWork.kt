package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.query.QueryCallback
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextInvList
import com.oplus.oss.enginecore.searchengine.utils.DeleteIdManager
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.search.queryparser.utils.TimeRange
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base of the works that generate recommended queries from the extracted texts of the indexed
 * resources. Strategies write into [resultMap] under their own name; the result goes to the caller
 * through [deliverResult]. The work counts as done once [cancel] has run.
 */
abstract class QueryGenerateWork(
    caller: String,
    val queryId: String,
    private val callback: QueryCallback?
) : QueryWork(caller) {

    enum class WorkStatus { IDLE, RUNNING, FINISHED }

    /**
     * A candidate text and its ranking score; a higher score is polled first.
     */
    class QueryCandidate(private val inv: ExtractTextInvList, val score: Double) {
        fun item(): ExtractTextInvList = inv
    }

    /**
     * IDLE once the work has been cancelled.
     */
    @Volatile
    var status: WorkStatus = WorkStatus.RUNNING

    @Volatile
    private var stopped = false

    private val done = CountDownLatch(1)

    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + ExceptionHandler(this))

    /**
     * Strategy name -> the queries it produced.
     */
    protected val resultMap: ConcurrentHashMap<String, MutableList<RecommendQuery>> = ConcurrentHashMap()

    abstract suspend fun doWork()

    abstract fun getIncompleteQuery(): String

    fun callerTag(): String = queryId

    fun getQueryText(): String = queryId

    internal fun getCallback(): QueryCallback? = callback

    fun isStopped(): Boolean = stopped

    fun strategyResults(): Map<String, List<RecommendQuery>> = resultMap

    override fun prepare() = Unit

    override suspend fun execute() {
        doWork()
    }

    @Throws(InterruptedException::class)
    override fun await(): Boolean {
        done.await()
        return true
    }

    /**
     * A newer request of the same caller replaces this one, so it is released rather than kept.
     */
    override fun canRepeat(): Boolean = true

    override fun cancel() {
        stopped = true
        status = WorkStatus.IDLE
        done.countDown()
    }

    override fun release() {
        scope.cancel()
        cancel()
    }

    protected fun deliverResult(result: List<RecommendQuery>) {
        callback?.reportGenerated(result, queryId, getIncompleteQuery())
    }

    /**
     * Resource name -> resource id, dropping names the config does not know.
     */
    protected fun buildResourceMap(resources: List<String>): Map<String, Int> {
        val map = LinkedHashMap<String, Int>()
        for (res in resources) {
            val resId = ConfigManager.getInstance().getResourceId(res)
            if (resId != -1) {
                map[res] = resId
            }
        }
        return map
    }

    /**
     * The queries of the strategies in the given order, with duplicates merged.
     */
    protected fun collectStaticResults(strategies: List<String>): List<RecommendQuery> =
        mergeResults(strategies.flatMap { resultMap[it] ?: emptyList() })

    /**
     * Queries with the same text are merged into the first one, which collects their ground truths.
     */
    fun mergeResults(queries: List<RecommendQuery>): List<RecommendQuery> {
        val merged = LinkedHashMap<String, RecommendQuery>()
        for (query in queries) {
            val first = merged[query.query]
            if (first == null) {
                merged[query.query] = query
            } else {
                first.addGroundTruths(query.groundTruthMsgs ?: emptyList())
            }
        }
        return merged.values.toList()
    }

    /**
     * Texts like [likeText] not pushed since [startTime], ranked.
     */
    protected fun acquireLinkedList(resId: Int, likeText: String, startTime: Long, endTime: Long): PriorityQueue<QueryCandidate> =
        rank(resId, DatabaseManager.getInstance().getLikelyExtractTextInvlist(resId, likeText, startTime), endTime)

    /**
     * Random texts not pushed since [startTime], ranked.
     */
    protected fun qtIntent(resId: Int, startTime: Long, endTime: Long): PriorityQueue<QueryCandidate> =
        rank(resId, DatabaseManager.getInstance().getRandomExtractTextInvlist(resId, RANDOM_COUNT, startTime), endTime)

    private fun rank(resId: Int, texts: List<ExtractTextInvList>, now: Long): PriorityQueue<QueryCandidate> {
        val res = ConfigManager.getInstance().getResource(resId)
        val filtered = filterDocs(res, resId, excludeRecentDocs(res, resId, texts))
        return buildQueue(toQueueList(resId, sortAndLimit(filtered)), now)
    }

    /**
     * Drops the doc ids deleted from the resource since its last rebuild.
     */
    fun excludeRecentDocs(res: String, resId: Int, texts: List<ExtractTextInvList>): List<ExtractTextInvList> {
        val deleted = DeleteIdManager.getInstance().getDeletedIdsAndRefresh(resId) ?: return texts
        texts.forEach { text -> text.docIds.removeAll { DeleteIdManager.contains(it, deleted) } }
        return texts
    }

    /**
     * Keeps the texts that still point to a doc.
     */
    fun filterDocs(res: String, resId: Int, texts: List<ExtractTextInvList>): List<ExtractTextInvList> {
        val kept = texts.filter { it.docIds.isNotEmpty() }
        DmpLog.debug(TAG, "[caller=$queryId] filterDocs res=$res ${texts.size} -> ${kept.size}")
        return kept
    }

    /**
     * One entry per text, newest first, at most [MAX_CANDIDATES].
     */
    fun sortAndLimit(texts: List<ExtractTextInvList>): List<ExtractTextInvList> =
        texts.distinctBy { it.extractText }.sortedWith(ExtractTextInvList.DESCENDING_COMPARATOR).take(MAX_CANDIDATES)

    /**
     * Drops the texts frozen after too many pushes without a click.
     */
    fun toQueueList(resId: Int, texts: List<ExtractTextInvList>): List<ExtractTextInvList> =
        texts.filter { it.resId == resId && it.frozen != 1 }

    /**
     * Clicked texts first, then the newer ones: score = valid pushes - age in days.
     */
    fun buildQueue(texts: List<ExtractTextInvList>, now: Long): PriorityQueue<QueryCandidate> {
        val queue = PriorityQueue<QueryCandidate>(maxOf(texts.size, 1), compareByDescending { it.score })
        texts.forEach { queue.add(QueryCandidate(it, it.validPush - (now - it.lastModified).toDouble() / DAY_MILLIS)) }
        return queue
    }

    /**
     * The query for each text: the text after [prefix], or null for a blank text.
     */
    protected fun getKeywords(texts: List<ExtractTextInvList>, prefix: String?): List<String?> =
        texts.map { if (it.extractText.isBlank()) null else (prefix ?: "") + it.extractText }

    /**
     * True when any of the resources has a doc whose time lies in the range.
     */
    protected fun matchTimeRangeStrategy(timeRange: TimeRange, resources: Map<String, Int>): Boolean =
        resources.any { hasDocsInRange(it.key, it.value, timeRange) }

    private fun hasDocsInRange(res: String, resId: Int, timeRange: TimeRange): Boolean {
        val column = TIME_COLUMNS[res] ?: return false
        val (start, end) = FallbackValues.toMillisPair(timeRange)
        val cursor = DatabaseManager.getInstance().queryMetaWithOrderAndGroup(
            resId, true, null, "$column BETWEEN ? AND ?", arrayOf(start.toString(), end.toString()), null, "1"
        ) ?: return false
        return cursor.use { it.count > 0 }
    }

    protected fun buildScheduleResult(timeWord: String, word: String): String = "${timeWord}的$word"

    /**
     * For a time word, recommends "<time word>的日程/待办" for each resource with docs in its range.
     */
    protected fun matchTimeIntervalStrategy(strategy: String, timeRange: TimeRange, word: String, resources: Map<String, Int>) {
        for ((res, resId) in resources) {
            val noun = RESOURCE_NOUNS[res] ?: continue
            if (hasDocsInRange(res, resId, timeRange)) {
                resultMap.computeIfAbsent(strategy) { ArrayList() }
                    .add(RecommendQuery(buildScheduleResult(word, noun), mutableListOf()))
            }
        }
    }

    companion object {
        private const val TAG = "QueryGenerateWork"
        private const val RANDOM_COUNT = 10
        private const val MAX_CANDIDATES = 10
        private const val DAY_MILLIS = 86400000.0

        // The time column of each schedule-like resource.
        private val TIME_COLUMNS = mapOf(
            "calendar" to "startTimeCom",
            "calendarTodo" to "start_timeCom",
            ConfigManager.getNoteTodoResource() to "alarm_timeCom"
        )

        private val RESOURCE_NOUNS = mapOf(
            "calendar" to "日程",
            "calendarTodo" to "待办",
            ConfigManager.getNoteTodoResource() to "待办"
        )
    }
}
