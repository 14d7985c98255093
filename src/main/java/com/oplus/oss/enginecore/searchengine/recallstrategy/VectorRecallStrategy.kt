/*
 * Runs a vector similarity recall over one resource's stored document or chunk embeddings and
 * returns the best matches as a ResultList. recall starts the query embedding on an IO coroutine,
 * then runs queryBatch once per configured vector field whose level matches docLevel; queryBatch
 * splits the row range into batches that readVectors loads and scoreVectors ranks in parallel.
 * Each stage keeps the top topK results in a score-ascending PriorityBlockingQueue, so polling the
 * head drops the weakest. recall must run first, because it sets searchType, and the "sniffing"
 * search type switches every stage to stopping at the first hit that reaches cosLimit.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.util.SparseArray
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.VectorRecallInfo
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 向量召回策略
 */
open class VectorRecallStrategy(val docLevel: Boolean) : BaseRecallStrategy() {
    /**
     * Produces query embeddings; the same client serves every recall on this instance.
     */
    private val embeddingClient: AiSearchService = SearchClientHolder.getSearchClient()
    /**
     * The expected number of floats per vector, read from settings with a default of 384; stored
     * blobs must be exactly four times this size in bytes.
     */
    private val vectorDim = DmpSettings.getInt("DmpVectorDim", 384)
    private lateinit var syntaxRequest: SyntaxRequest
    private var fieldNames: List<String> = emptyList()
    /**
     * This is set only in recall, and queryBatch, scoreVectors and combinedSimilarity read it, so
     * calling them before recall throws UninitializedPropertyAccessException. recall overwrites
     * this and the other per-request fields, so concurrent recalls on one instance share them.
     */
    private lateinit var searchType: String
    private var resourceName: String = ""
    var topK: Int by TopKDelegate()
    var cosLimit: Float by CosLimitDelegate()

    init {
        // Each hit carries a VectorRecallExtend, so this type's bit belongs in the strategy mask.
        hasExtends = true
    }

    /**
     * Sets both values through their delegates after the primary constructor and its init block
     * have run.
     */
    constructor(docLevel: Boolean, topK: Int, cosLimit: Float) : this(docLevel) {
        this.topK = topK
        this.cosLimit = cosLimit
    }

    /**
     * An empty list, the default, keeps every configured vector field; otherwise recall keeps only
     * configs whose fieldName is in this list.
     */
    fun setFieldNames(fields: List<String>) {
        fieldNames = fields
    }

    /**
     * Logs any throwable escaping a batch coroutine; because the batches run under a
     * SupervisorJob, a failed batch adds no results and the others carry on.
     */
    class RecallExceptionHandler(key : CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            DmpLog.errorWithThrowable("VectorRecallStrategy","An exception occurred during the vector recall: ", exception)
        }
    }

    /**
     * 取出队列中的全部结果，按分数从高到低排列
     */
    private fun drainQueue(queue: PriorityBlockingQueue<VectorRecallResult>): List<VectorRecallResult> =
        buildList {
            // Each poll returns the lowest remaining score, so the list is first built in
            // ascending order; the caller must make sure no producer is still offering.
            while (queue.isNotEmpty()) {
                add(queue.poll()!!)
            }
            reverse() // 反转顺序保证高分在前
        }

    /**
     * 向量batch查找
     *
     * @param resourceId 资源id
     * @param isDocLevel 是否根据doc层面的id查询
     * @param vectorDataTable 向量字段存储名，记入召回结果
     * @param vectorFieldIndex 向量化索引字段号，只保留该字段的向量
     * @param embeddingResultAsync embedding结果
     * @return 是否有向量数据及召回结果
     */
    private suspend fun queryBatch(
        resourceId: Int,
        isDocLevel: Boolean,
        vectorDataTable: String,
        vectorFieldIndex: Int,
        embeddingResultAsync: Deferred<EmbeddingResultWithTime>,
    ): Pair<Boolean, List<VectorRecallResult>> {
        // 获取向量数据的行范围
        val idArray = DatabaseManager.getInstance().getIdArray(resourceId, isDocLevel)!!
        // The id array is read as an inclusive row range; the lookup result is asserted non-null.
        val startRow = idArray[0]
        val endRow = idArray[1]

        // An empty range reports false so recall does not count this field as having vector data.
        if (startRow > endRow) {
            DmpLog.report("VectorRecallStrategy", "queryBatch startRow > endRow, return empty list")
            return Pair(false, emptyList())
        }
        // Sniffing uses smaller batches so that the early stop flag takes effect after less work.
        val batchSize = if (searchType == "sniffing") 1000 else 5000

        // 将任务划分为多个批次，每 batchSize 个数据分为一个批次
        val batches = splitRanges(startRow, endRow, batchSize)
        DmpLog.debug("VectorRecallStrategy", "vector recall for field: $vectorDataTable, batch size: $batches")
        // Comparing by ascending score makes the head the weakest result, so offering and then
        // polling whenever size exceeds topK keeps the K best; for topK=3 and scores 0.9, 0.5,
        // 0.7, 0.8, the fourth offer evicts 0.5. The initial capacity of topK means topK must be
        // at least 1.
        val threadResultQueue = PriorityBlockingQueue<VectorRecallResult>(topK) { r1, r2 -> r1.score.compareTo(r2.score) }
        val exceptionHandler = RecallExceptionHandler(key = CoroutineExceptionHandler)
        // 创建协程作用域（自动绑定到IO线程池）
        val supervisorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
        // This flag is shared by every batch of this field so that a sniffing match found in one
        // batch stops the batches that have not yet started querying.
        val earlyStopFlag = AtomicBoolean(false)

        // 并行处理每个批次
        val jobs = batches.indices.map { batchIdx ->
            supervisorScope.launch {
                // The flag is checked only before the query, so batches that are already past this
                // point still finish.
                if (searchType == "sniffing" && earlyStopFlag.get()) return@launch
                val cursor = DatabaseManager.getInstance().queryWithLimit(
                    resourceId,
                    isDocLevel,
                    if (isDocLevel) DOC_COLUMNS else CHUNK_COLUMNS,
                    batches[batchIdx].first,
                    batches[batchIdx].second
                )
                val vectorValues  = readVectors(cursor, isDocLevel, vectorFieldIndex)
                // Each batch awaits the embedding only after its rows are read, so database reads
                // overlap the embedding request.
                val embeddingResultWithTime = embeddingResultAsync.await()

                val embeddingResult = embeddingResultWithTime.result
                // If the embedding timed out or came back empty, every batch returns without
                // results, yet the pair still reports true.
                if (embeddingResult?.vector == null || embeddingResult.vector.isEmpty()) {
                    DmpLog.report("VectorRecallStrategy", "embeddingResult is null or empty")
                    return@launch
                }
                // scoreVectors has already applied cosLimit and capped its output at topK, so this
                // merge sees at most topK entries per batch.
                scoreVectors(topK,embeddingResult,vectorValues,vectorDim,vectorDataTable).forEach {
                    threadResultQueue.offer(it)
                    // offer and then a conditional poll are separate steps, so under concurrent
                    // batches the size may briefly exceed topK before it settles.
                    if (threadResultQueue.size > topK) {
                        threadResultQueue.poll()
                    }
                    // 单意图，识别扰动，找到第一个匹配即刻返回
                    if (searchType == "sniffing" && it.score >= cosLimit) {
                        earlyStopFlag.set(true)
                        return@launch
                    }
                }
            }
        }
        // joinAll does not rethrow child failures, so this returns once every batch has finished
        // or failed.
        jobs.joinAll()
        // toList follows the heap's internal order, not score order; recall sorts only later, in
        // drainQueue.
        return Pair(true, threadResultQueue.toList())
    }

    /**
     * One stored vector row: the doc or chunk id, the raw float bytes, and an optional serialized
     * sparse weight blob.
     */
    data class VectorInfo(
        val id: Int,
        val embedding: ByteArray, // 原始的向量数据
        val sparseWeight: ByteArray?,
    )

    private fun splitRanges(startRow: Int, endRow: Int, batchSize: Int): MutableList<Pair<Int, Int>> {
        /**
         * The range is inclusive at both ends, so 1..12000 holds 12000 rows.
         */
        val range = endRow - startRow + 1 //求范围向量个数
        /**
         * With 12000 rows and a batch size of 5000, ceil(2.4) gives 3 batches.
         */
        val batchNum = ceil(range.toDouble() / batchSize).toInt()  //范围转换分批次
        return (0 until batchNum).map { batchIdx ->
            val start = batchIdx * batchSize + startRow
            // Continuing the example, the pairs are (1, 5001), (5001, 10001) and (10001, 15001);
            // queryWithLimit decides how the second value is bounded.
            val end = start + batchSize
            start to end
        }.toMutableList()
    }

    private fun combinedSimilarity(
        embedding: FloatArray,
        other: ByteArray,
        vectorDim:Int,
        embeddingWeights: SparseArray<Float>?,
        otherSparseWeight: ByteArray?,
    ): Float {
        val baseSimilarity = VectorUtils.cosineSimilarityNativeNeon(embedding, other, vectorDim)
        // Sniffing and queries without sparse weights use pure cosine similarity.
        if (searchType == "sniffing" || embeddingWeights == null) return baseSimilarity
        // 权重相似度计算
        val weightSimilarity = if (otherSparseWeight != null && otherSparseWeight.isNotEmpty()) {
            val otherWeights = VectorUtils.deserializeWeights(otherSparseWeight)
            // A missing or empty weight set on either side adds nothing to the weighted part.
            if (otherWeights.size() == 0 || embeddingWeights.size() == 0) 0f
            else VectorUtils.computeWeightSimilarity(embeddingWeights, otherWeights)
        } else {
            0f
        }
        // 权重融合 (60%向量 + 40%权重)
        return (baseSimilarity * 0.6 + weightSimilarity * 0.4).toFloat()
    }

    /**
     * 向量非空且维度与查询向量一致（每维4字节）
     */
    private fun isVectorValid(id: Int, embedding: ByteArray, query: FloatArray, vectorDim: Int): Boolean {
        if (embedding.isEmpty()) return false
        // With 384 dimensions, the query needs 384 floats and the blob needs 1536 bytes; any
        // mismatch skips the row.
        return query.size == vectorDim && embedding.size == vectorDim * 4
    }

    /**
     * 对一批向量评分，保留不低于cosLimit的前topK个结果
     */
    private fun scoreVectors(
        topK: Int,
        embeddingResult: LocalSearchClientImpl.EmbeddingVector,
        vectorValues: List<VectorInfo>,
        vectorDim: Int,
        field: String,
    ): PriorityBlockingQueue<VectorRecallResult> {
        // A local min-heap of at most topK entries, built with the same ascending comparator as
        // the shared queue.
        val resultQueue = PriorityBlockingQueue<VectorRecallResult>(topK) { r1, r2 -> r1.score.compareTo(r2.score) }
        val embedding = embeddingResult.vector
        val isSniffing = searchType == "sniffing"
        for (vectorInfo in vectorValues) {
            val id = vectorInfo.id
            val vector = vectorInfo.embedding
            val sparseWeight = vectorInfo.sparseWeight
            if (!isVectorValid(id, vector, embedding, vectorDim)) continue
            val score = combinedSimilarity(embedding, vector, vectorDim, embeddingResult.sparseWeights, sparseWeight)
            // Scores below cosLimit are dropped here, before they reach any queue.
            if (score >= cosLimit) {
                resultQueue.offer(VectorRecallResult(id, score, field))
                if (resultQueue.size > topK) {
                    resultQueue.poll()
                }
                // 单意图找到第一个匹配即返回
                if (isSniffing) return resultQueue
            }
        }
        return resultQueue
    }

    private fun embeddingSearchKeywordAsync(
        vectorQuery: String?,
        keyword: String,
        coroutineScope: CoroutineScope,
    ): Deferred<EmbeddingResultWithTime> {
        // Runs on the caller's scope, so recall can start reading vector rows while the embedding
        // is computed.
        return coroutineScope.async(Dispatchers.IO) {
            val embeddingStartTime = System.currentTimeMillis()
            // withTimeoutOrNull gives null after 760 ms, and that null then travels in
            // EmbeddingResultWithTime for the batches to detect.
            val embeddingResult = withTimeoutOrNull(760L) {
                // A non-null vectorQuery from the mix request takes priority over the plain
                // keyword.
                embeddingClient.embedding(vectorQuery ?: keyword)
            }
            if (embeddingResult == null) {
                AIAskEvent.traceEmbeddingSearchKeywordTimeout("embeddingSearchKeyword timeout")
            }
            val embeddingEndTime = System.currentTimeMillis()
            // The elapsed time is recorded whether the call succeeded or timed out.
            EmbeddingResultWithTime(embeddingResult, embeddingEndTime - embeddingStartTime)
        }
    }

    open fun buildResultList(
        searchResults: List<VectorRecallResult>,
        docLevel: Boolean,
        mixLevelScore: Map<Int, List<Pair<String, Float>>>?,
    ): ResultList? {
        // Returning null rather than an empty list lets callers treat "no hits" as an absent
        // result.
        if (searchResults.isEmpty()) {
            DmpLog.info("VectorRecallStrategy", "searchResults is empty")
            return null
        }

        // rids, rwt and ret stay index-aligned, so entry i of each describes searchResults[i].
        val rids = searchResults.map { it.docId }.toIntArray()
        val rwt = searchResults.map { it.score.toDouble() }.toDoubleArray()
        // 每个结果的字段名与分数
        val ret = searchResults.map { VectorRecallExtend(android.util.Pair(it.field, it.score)) }
            .toTypedArray()

        return ResultList.createVectorRecallFromRaw(
            searchResults.size,
            rids,
            rwt,
            ret,
        ).also { it.sourceType = if (docLevel) 2 else 1 }
    }

    private fun readVectors(data: Cursor?, isDocLevel: Boolean, vectorFieldIndex: Int): List<VectorInfo> {
        val vectorDataList = mutableListOf<VectorInfo>()
        // A null cursor yields an empty list, which queryBatch then scores as no rows.
        if (data == null) {
            DmpLog.report("VectorRecallStrategy", "getBatchVectors cursor is null")
            return vectorDataList
        }
        // Document and chunk tables name their id column differently, matching DOC_COLUMNS and
        // CHUNK_COLUMNS.
        val docIDOrChunkID = if (isDocLevel) "docID" else "chunkID"
        try {
            if (data.moveToFirst()) {
                do {
                    val id = data.getInt(data.getColumnIndex(docIDOrChunkID))
                    val embedding = data.getBlob(data.getColumnIndex("embedding"))
                    val fieldIndex = data.getInt(data.getColumnIndex("field"))
                    val sparseweight = data.getBlob(data.getColumnIndex("sparseweight"))
                    // Rows that belong to other vector fields are read but discarded, so only the
                    // requested field is scored.
                    if (vectorFieldIndex == fieldIndex) vectorDataList.add(
                            VectorInfo(
                                id,
                                embedding!!,
                                sparseweight
                            ) //sparseweight nullable
                        )
                } while (data.moveToNext())
            }
        } catch (ex: SQLiteException) {
            // The SQLite error is wrapped with code 100001; inside a batch coroutine it reaches
            // RecallExceptionHandler.
            throw DatabaseReadWriteException(ex, 100001)
        } finally {
            // The cursor is closed on every path, including when an exception is thrown.
            data.close()
        }
        return vectorDataList
    }

    override fun recall(searchContext: SearchContext?): ResultList? {
        // A null context is logged and yields no results.
        searchContext ?: run {
            DmpLog.error("VectorRecallStrategy", "searchContext is null")
            return null
        }
        val startTime = System.currentTimeMillis()
        resourceName = searchContext.syntaxRequest.index
        val resourceId = searchContext.syntaxRequest.indexID
        val keyword = searchContext.syntaxRequest.keyword
        val vectorQuery = searchContext.mixRequest?.vectorQuery
        DmpLog.debug("VectorRecallStrategy", "VectorRecall start: keyword = ${DmpLog.sanitize(keyword)}, resource = $resourceName, vectorQuery = ${DmpLog.sanitize(vectorQuery)}")

        syntaxRequest = searchContext.syntaxRequest
        searchType = searchContext.searchType

        var hasVector = false
        val vectorResultQueue = PriorityBlockingQueue<VectorRecallResult>(topK) { r1, r2 -> r1.score.compareTo(r2.score) }     //TopK 队列
        // embedding未来任务容器及创建IO异步协程作用域
        val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The keyword is asserted non-null even when vectorQuery will be embedded instead.
        val embeddingResultAsync = embeddingSearchKeywordAsync(vectorQuery, keyword!!, ioScope)

        // 查询config
        val chunkConfig: ChunkConfig? = ConfigManager.getInstance().getChunkconfig(resourceId)
        var embeddingTime: Long = 0
        // With no chunk config, filterConfig is null and no field is queried, so the result is
        // null.
        val filterConfig = chunkConfig?.vectorOnConfigs?.let { configs ->
            if (fieldNames.isEmpty()) configs else configs.filter {
                fieldNames.contains(it.fieldName)
            }
        }
        filterConfig?.let { configs ->
            var singleVectorRecall = false
            for (vectorOnFieldConfig in configs ) {
                // 单意图已命中，跳过剩余字段
                if (singleVectorRecall) continue
                // 只处理doc或chunk的向量字段
                if (vectorOnFieldConfig.docLevel == this.docLevel) {
                    // runBlocking blocks the calling thread until every batch for this field has
                    // finished, so fields are processed one after another.
                    val singleVector = runBlocking {
                        queryBatch(
                            resourceId = resourceId,
                            isDocLevel = vectorOnFieldConfig.docLevel,
                            vectorDataTable = ConfigManager.getInstance().getChunkFieldStoreName(resourceId, vectorOnFieldConfig.fieldIndex),
                            vectorFieldIndex = vectorOnFieldConfig.fieldIndex,
                            embeddingResultAsync = embeddingResultAsync,
                        )
                    }
                    val singleVectorResult = singleVector.second
                    if(singleVector.first) hasVector = true

                    // 单意图，识别扰动，找到第一个匹配即刻返回
                    if (searchType == "sniffing") {
                        // The first entry in list order that reaches cosLimit wins; since
                        // queryBatch returns heap order, this need not be the highest score.
                        val index = singleVectorResult.indexOfFirst { it.score >= cosLimit }
                        if (index != -1) {
                            // A sniffing hit replaces anything gathered from earlier fields, and
                            // singleVectorRecall skips all later fields.
                            vectorResultQueue.clear()
                            vectorResultQueue.add(singleVectorResult[index]) // 直接覆盖结果
                            singleVectorRecall = true
                            continue
                        }
                    }
                    singleVectorResult.forEach{
                        vectorResultQueue.offer(it)
                        // The same ascending comparator makes poll drop the smallest, so the K
                        // best survive across fields.
                        if (vectorResultQueue.size > topK) {vectorResultQueue.poll()} // 移除最小元素
                    }
                }
            }
        }
        if (hasVector) {
            // The embedding time is read only when some field had rows; otherwise it stays 0.
            embeddingTime = runBlocking { embeddingResultAsync.await() }.embeddingTime
        } else {
            DmpLog.debug("VectorRecallStrategy", "No vector data found")
        }

        val searchResults = drainQueue(vectorResultQueue)
        // Groups the results by document; for example, two hits on doc 7 from fields a and b
        // become 7 -> [(a, s1), (b, s2)].
        val mixLevelScores = searchResults.groupBy(VectorRecallResult::docId).mapValues { res -> res.value.map { it.field to it.score } }
        val resultList = buildResultList(searchResults,this.docLevel, mixLevelScores)
        // The total number of stored vectors for this resource and level, reported in the
        // statistics.
        val totalResourceResultNum = VectorTableAdapter.countVectors(resourceId, this.docLevel)

        val endTime = System.currentTimeMillis()
        val costTime = endTime - startTime
        val resultNum = resultList?.resultTotalNum ?: 0
        // The first strategy to record statistics on this context creates the holder with a
        // costTime of 0.
        if (searchContext.vectorRecallInfo == null) {
            searchContext.vectorRecallInfo = VectorRecallInfo(0, 0, 0, -1, "")
        }
        searchContext.vectorRecallInfo.apply {
            // The statistics fields are overwritten only when this run took longer, so with
            // several strategies on one context the slowest run's figures are kept.
            if (costTime > this.costTime) {
                this.vectorNum = totalResourceResultNum
                this.topK = this@VectorRecallStrategy.topK
                this.searchResultNum = resultNum
                this.costTime = costTime
                this.resourceName = this@VectorRecallStrategy.resourceName
            }
            // The embedding time is kept as a separate maximum, independent of which run was
            // slowest.
            if (embeddingTime > this.embeddingTime) {
                this.embeddingTime = embeddingTime
            }
        }
        DmpLog.debug(
            "VectorRecallStrategy",
            "VectorRecall: keyword = ${DmpLog.sanitize(keyword)}, resource = $resourceName," +
                    " topK: $topK cosLimit: $cosLimit" + "docLevel = $docLevel, results = $resultNum," +
                    "cost ${costTime}ms, embedding cost ${embeddingTime}ms, result details: ${resultList?.docIDs?.size}"
        )
        return resultList
    }

    /**
     * The column sets differ only in the id column that readVectors looks up for the level.
     */
    companion object {
        private val DOC_COLUMNS = arrayOf("docID", "field", "embedding", "sparseweight")
        private val CHUNK_COLUMNS = arrayOf("chunkID", "field","embedding", "sparseweight")
    }
}
