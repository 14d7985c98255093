/*
 * Runs on-device question answering and text embedding behind the AiSearchService interface. A
 * search call stores the request's callback, id, query and result format on this object, registers
 * one stream listener the first time, and starts the search; each streamed JSON packet then
 * arrives in onStream, is filtered by request id, and goes through the mask parser before it
 * reaches the callback as a partial or final result. Embedding calls go to an EmbeddingClient
 * shared by every instance; single texts are cached per instance in an LRU of 100 entries, and
 * calls can be counted. isRunning compares the model version with the one saved in DmpSettings,
 * and on a change of the major or minor part it clears the cache and the stored vector tables. The
 * classification methods serialize a request to JSON, call the search client, and parse its reply,
 * returning null whenever a step yields nothing.
 */
package com.oplus.oss.common.ai.ability

import android.util.LruCache
import android.util.SparseArray
import com.oplus.aiunit.aiembedding.EmbeddingClient
import com.oplus.aiunit.aiembedding.EmbeddingResult
import com.oplus.aiunit.localsearch.LocalSearchCallback
import com.oplus.aiunit.localsearch.LocalSearchClient
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.AIClientCallback
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.data.BaseData
import com.oplus.oss.common.ai.data.BillClassifyResponse
import com.oplus.oss.common.ai.data.ChoiceV2
import com.oplus.oss.common.ai.data.Data
import com.oplus.oss.common.ai.data.DataV2
import com.oplus.oss.common.ai.data.Delta
import com.oplus.oss.common.ai.data.LocalSearchResult
import com.oplus.oss.common.ai.data.LocalSearchResultV2
import com.oplus.oss.common.ai.data.QueryClassifyData
import com.oplus.oss.common.ai.data.QueryClassifyResponse
import com.oplus.oss.common.ai.util.TraceUtil
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.common.utils.MarkdownUtils
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.BillQueryIntent
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillIntentRequest
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskParserFactory
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskStreamParser
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.MaskStreamParser
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter
import com.search.queryparser.utils.GsonUtils
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance holds the state of one search at a time: each call to search overwrites the
 * callback, id, query and format that the single stream listener reads when a packet arrives.
 */
class LocalSearchClientImpl : AiSearchService {


    companion object {
        private const val TAG = "LocalSearchClientImpl"

        /**
         * This is only a warning threshold in searchBatch; a larger batch is still sent to the
         * embedding client whole.
         */
        private const val MAX_EMBEDDING_COUNT = 450

        @JvmStatic
        private val embeddingClientLazy = lazy {
            createEmbeddingClient()
        }

        @JvmStatic
        private fun createEmbeddingClient() = EmbeddingClient(ContextUtils.getContext())

        @JvmStatic
        fun getEmbeddingClient() = embeddingClientLazy.value

        @JvmStatic
        private fun createSearchClient() = LocalSearchClient(ContextUtils.getContext())

        /**
         * Each instance gets its own cache of at most 100 texts, since LruCache counts every entry
         * as size 1 unless sizeOf is overridden.
         */
        @JvmStatic
        private fun createEmbeddingCache() = LruCache<String, EmbeddingVector>(100)

        /**
         * Called once per instance, on first use of maskParser, so later changes to the flag do
         * not affect a parser already chosen.
         */
        @JvmStatic
        private fun createMaskParser(): DataMaskStreamParser {
            return if (AISearchHelper.isNewMaskParserEnabled()) {
                DataMaskParserFactory.getInstance()
            } else {
                MaskStreamParser()
            }
        }
    }


    // 是否已注册LLM回调
    @Volatile
    private var callbackRegistered = false

    /**
     * Set by embedTextCached and searchBatch after they register the error callback, so each
     * instance registers at most once on the shared client.
     */
    @Volatile
    private var errorCallbackRegistered = false

    // 统计embedding次数
    private var countingEnabled = false
    /**
     * Rises by 1 for each single embedding that reaches the model (cache hits are not counted) and
     * by the batch size in searchBatch, but only while countingEnabled; getStatus returns it.
     */
    private var embeddingCount = 0

    /**
     * Holds the dense vector and, when the model gives any, the sparse weights. equals and
     * hashCode are overridden because a data class would otherwise compare the FloatArray by
     * reference.
     */
    data class EmbeddingVector(
            val vector: FloatArray,
            val sparseWeights: SparseArray<Float>?
    ) {

        /**
         * Equal when the float contents match and sparseWeights are equal under SparseArray's own
         * equals, or both are null.
         */
        override fun equals(other: Any?): Boolean {
            when {
                this === other -> return true
                other !is EmbeddingVector -> return false
                !vector.contentEquals(other.vector) -> return false
                sparseWeights != other.sparseWeights -> return false
            }
            return true
        }

        override fun hashCode(): Int {
            // Built from the same fields as equals: contentHashCode for the array, 0 for missing
            // sparse weights, combined with the usual factor of 31.
            var result = vector.contentHashCode()
            result = 31 * result + (sparseWeights?.hashCode() ?: 0)
            return result
        }
    }


    /**
     * Cached model version. getVersion asks the client only while this is null, so a null reply
     * makes the next call ask again.
     */
    @Volatile
    private var version: String? = null

    /**
     * 检测当前版本和显示版本,并清除向量
     * 全量升级时需清除已有的向量和缓存
     */
    private fun checkEmbeddingVersion(): Pair<Boolean, Boolean> {
        // Returns the pair (isFull, isValid), and both stay false when the version is missing or
        // does not have three parts. For example, with "2.3.0" saved and "2.4.1" current, the
        // minor parts differ, so isFull is true, the cache and vector tables are cleared, and
        // "2.4.1" is saved. With "2.4.0" saved instead, isFull stays false and only the saved
        // version changes.
        var isFull = false
        var isValid = false
        // Goes through getVersion, so the client is asked only while no version is cached yet.
        this.version = getVersion()
        val version = this.version
        if (version == null) {
            return Pair(isFull, isValid)
        }

        val versions = version.split(".")
        // For example, "3.0" splits into two parts and returns (false, false) without touching the
        // saved versions.
        if (versions.size != 3) {
            DmpLog.warn(
                TAG,
                "[instance=$instanceId] get error model version format: $version(format needed: x.x.x), skip..."
            )
            return Pair(isFull, isValid)
        }

        // True when the major part is below 3. For example, "2.4.1" gives true and "3.0.0" gives
        // false. isRunning reads only the first value.
        isValid = versions[0].toInt() < 3
        val oldVersion =
            DmpSettings.getString("DmpVectorVersion", "")
        // A saved value without three parts leaves isFull false, so nothing is cleared; the
        // current version still replaces it below, since the two differ.
        val oldVersions = oldVersion.split(".")
        if (oldVersion.isEmpty()) {
            // 第一次启动需要清除
            isFull = true
        } else if (oldVersions.size == 3) {
            // 版本三段式，判断前两级如果变化的话，可能需要重新清除本地的向量以及缓存。非全量升级不需要清除
            if (versions[0] != oldVersions[0] || versions[1] != oldVersions[1]) {
                isFull = true
            }
        }

        if (isFull) {
            // On first launch isFull is true but nothing has been stored yet, so the cache and the
            // tables are left alone and only the version is saved.
            if (oldVersion.isNotEmpty()) {
                // 第一次启动不需要删除VectorIndex
                embeddingCache.value.evictAll()
                clearVectorIndexes()
            }
        }
        // Settings are written only when the version changed. DmpVectorShowVersion is set only
        // while empty, so it keeps the first version seen, while DmpVectorVersion follows the
        // latest.
        if (version != oldVersion) {
            DmpLog.info(
                TAG,
                "[instance=$instanceId] get new embedding version: [$version], old version: [$oldVersion], update: [$isFull]"
            )

            // 保存上次处理过的版本号
            DmpSettings.setString(
                "DmpVectorVersion",
                version
            )

            // 显示版本为空时更新
            val showVersion =
                DmpSettings.getString("DmpVectorShowVersion", "")
            if (showVersion.isEmpty()) {
                DmpSettings.setString(
                    "DmpVectorShowVersion",
                    version
                )
            }
        } else {
            DmpLog.info(
                TAG,
                "[instance=$instanceId] Embedding version: $version"
            )
        }

        return Pair(isFull, isValid)
    }

    /**
     * String form of this object's hashCode, which this class does not override; used as the log
     * tag and returned by getModelName.
     */
    private val instanceId by lazy { hashCode().toString() }

    /**
     * Each instance has its own search client, created on first use by search, prepare or a
     * classification call.
     */
    private val searchClient: Lazy<LocalSearchClient> = lazy {
        createSearchClient()
    }

    private fun getSearchClient() = searchClient.value

    private val embeddingCache = lazy {
        createEmbeddingCache()
    }

    /**
     * Both are measured from requestStartTime, and -1 means not measured yet. firstTokenLatency is
     * reset to -1 after stats are reported or after an error; totalLatency is only overwritten by
     * the next finished message.
     */
    private var firstTokenLatency: Long = -1L
    private var totalLatency: Long = -1L
    private var firstTokenReceived = false
    private fun getEmbeddingCache() = embeddingCache.value

    /**
     * Always the callback of the latest search. The listener reads it when each packet arrives,
     * not when the packet's request was sent.
     */
    private var callback: AIClientCallback? = null

    private var requestStartTime = -1L

    /**
     * Chosen per search; decides whether packets are parsed as LocalSearchResultV2 or
     * LocalSearchResult.
     */
    private var useV2Result = true

    private val maskParser = lazy {
        createMaskParser()
    }

    /**
     * The stream listener drops any packet whose requestID is present and differs from this value.
     */
    private var requestId = ""

    private var query = ""

    private fun getMaskParser() = maskParser.value

    /**
     * 本地检索请求
     * 采用Stream方式返回结果
     */
    @Synchronized
    override fun search(
            requestId: String,
            query: String,
            callback: AIClientCallback,
            useV2Result: Boolean
    ) {
        // Start time for the first-token and total latency figures computed in the listener.
        requestStartTime = System.currentTimeMillis()
        val maskQuery = MarkdownUtils.maskUrls(query)
        // The mask parser gets the query with URLs masked, while requestSearch below sends the raw
        // query.
        getMaskParser().onQueryStart(requestId, maskQuery)
        // The listener is set once per instance and stays for all later searches; it reads the
        // shared fields instead of capturing this call's arguments.
        if (!callbackRegistered) {
            initLLMCb()
            callbackRegistered = true
        }

        // These fields are set before requestSearch, so packets that arrive for this request are
        // checked against its id and delivered to its callback.
        this.callback = callback
        this.useV2Result = useV2Result
        this.query = query
        this.requestId = requestId
        // Returns without waiting; results come back through the listener registered in initLLMCb.
        getSearchClient().requestSearch(query, ContextUtils.getContext().packageName)
    }

    /**
     * 注册模型错误码回调
     */
    private fun registerErrorCallback() {
        // Errors from the shared embedding client are only logged, with a null message turned into
        // an empty string.
        getEmbeddingClient().setErrorCallback(object : EmbeddingClient.ErrorCallback {
            override fun onError(code: Int, msg: String?) {
                logEmbeddingError(code, msg ?: "")
            }
        })
    }

    /**
     * 注册AI Unit 拉起LLM回调
     *
     */
    private fun initLLMCb() {
        // A single listener object serves every search. Its callbacks read callback, requestId,
        // useV2Result, query and the latency fields as they are when each packet arrives.
        getSearchClient().setCallback(object : LocalSearchCallback {

            /**
             * LLM进行RAG感知，并返回的结果
             */
            override fun onStream(data: String) {
                // A packet that arrives before any search has set a callback is dropped without
                // parsing.
                if (callback == null) {
                    return
                }
                try {
                    // The class used for parsing follows the current search's useV2Result, not the
                    // request that produced the packet.
                    val result = if (useV2Result) {
                        GsonUtils.from(data, LocalSearchResultV2::class.java)
                    } else {
                        GsonUtils.from(data, LocalSearchResult::class.java)
                    }
                    // Packets whose requestID differs from the latest search are dropped, so
                    // late packets from a superseded request never reach the new callback. Packets
                    // with no requestID still pass.
                    if (result?.data?.requestID != null &&
                        result.data?.requestID != requestId
                    ) {
                        DmpLog.info(TAG, "llm return filter by request cancel")
                        return
                    }

                    DmpLog.info(
                        TAG,
                        "[instance=$instanceId] llm request :${result?.data?.requestID} return: ${DmpLog.sanitize(data)}"
                    )

                    // Events "message" (a streamed chunk), "messageFinished" (the final answer)
                    // and "error" each get their own branch; any other event ends the request with
                    // code -1 and the raw packet as content.
                    when (result.event) {
                        "message" -> {
                            // 收到第一包数据，测量首字时间
                            if (!firstTokenReceived) {
                                // The first-token time is taken only from a chunk whose first
                                // choice has non-empty content. For example, a start at 1000 ms
                                // and the first such chunk at 1350 ms gives 350.
                                val length = result.data?.choices?.firstOrNull()?.delta?.content?.length
                                if (length != null && length > 0) {
                                    firstTokenLatency =
                                        System.currentTimeMillis() - requestStartTime
                                    firstTokenReceived = true
                                }
                            }

                            val delta: Delta?
                            var chunkId: List<String>? = null
                            var stage = ""
                            // Stage and docID are read only in V2 mode; in V1 mode stage stays
                            // empty and chunkId stays null.
                            if (!result.data?.choices.isNullOrEmpty()) {
                                delta = result.data?.choices?.get(0)?.delta
                                if (useV2Result) {
                                    stage = (result.data?.choices?.get(0) as ChoiceV2).stage ?: ""
                                    chunkId = (result.data as? DataV2)?.docID
                                }
                            } else {
                                delta = null
                            }

                            val queryId = result.data?.requestID
                            // A chunk without a requestID is only logged and never reaches the
                            // callback.
                            if (result.data != null && queryId != null) {
                                // The parser gets this query's chunk with isFinal false and
                                // decides when to call the lambda; each call becomes a streamed
                                // result with code 1 and isFinal false.
                                getMaskParser().parseStream(
                                    queryId,
                                    delta?.content ?: "",
                                    false,
                                    { replyContent ->
                                        val useLongMemory = (result.data as? DataV2)?.useLongMemory ?: false
                                        callback?.onResult(
                                            1,
                                            replyContent,
                                            emptyList(),
                                            chunkId ?: emptyList(),
                                            emptyList(),
                                            emptyList(),
                                            false,
                                            stage,
                                            queryId,
                                            null,
                                            null,
                                            null,
                                            useLongMemory
                                        )
                                    })
                            } else {
                                val errTip = {
                                    DmpLog.warn(
                                        TAG,
                                        "no queryId"
                                    )
                                }
                                errTip()
                            }
                        }

                        "messageFinished" -> {
                            // Time from the start of the search to the finished message, used
                            // later when stats are reported.
                            totalLatency = System.currentTimeMillis() - requestStartTime

                            if (useV2Result) {
                                val dataV2 = result.data as? DataV2
                                // chunkID is used before chunkId, and an empty list is used when
                                // both are null.
                                val chunkId = dataV2?.chunkID ?: dataV2?.chunkId ?: emptyList()
                                val queryId = result.data?.requestID ?: ""

                                // 关键字和LLM回复里面的数据进行脱敏
                                var content = DataMaskManager.getInstance().unmask(
                                    queryId,
                                    dataV2?.outputText ?: ""
                                )
                                // 非语音助手发起且来源包名不为空时，对回复内容再做处理
                                val callerPackage = getMaskParser().getCallerPackage(queryId)
                                // Headings are stripped only when the caller package is known and
                                // is not the one package excluded here.
                                if (callerPackage != "com.heytap.speechassist" &&
                                    !callerPackage.isNullOrEmpty()
                                ) {
                                    content = MarkdownUtils.stripHeadings(content)
                                }

                                val keywords = dataV2?.keyword?.map { keyword ->
                                    DataMaskManager.getInstance()
                                        .unmask(queryId, keyword)
                                } ?: emptyList()
                                // Empty text with isFinal true flushes what the parser still holds
                                // for this query, delivered as one more code-1 result before the
                                // final code-0 result below.
                                getMaskParser().parseStream(
                                    queryId,
                                    "",
                                    true,
                                    { replyContent ->
                                        callback?.onResult(
                                            1,
                                            replyContent,
                                            emptyList(),
                                            dataV2?.docID ?: emptyList(),
                                            emptyList(),
                                            emptyList(),
                                            false,
                                            "",
                                            queryId,
                                            null
                                        )
                                    }
                                )
                                // Must come after unmask and the closing parseStream above,
                                // since both still use the mask state of this queryId.
                                DataMaskManager.getInstance().clearSession(queryId)

                                // The final result uses code 0 and isFinal true, and carries the
                                // unmasked text and keywords along with resources, ids, intent and
                                // cloud data from the V2 packet.
                                callback?.onResult(
                                    0,
                                    content,
                                    dataV2?.resource ?: emptyList(),
                                    dataV2?.docID ?: emptyList(),
                                    chunkId,
                                    keywords,
                                    true,
                                    "",
                                    dataV2?.requestID,
                                    dataV2?.probeResult,
                                    dataV2?.queryIntent,
                                    dataV2?.cloudData,
                                    dataV2?.useLongMemory
                                )
                            } else {
                                // V1 packets carry single values, so each one is wrapped in a
                                // one-element list, or an empty list when missing; no unmasking or
                                // keywords apply here.
                                val dataV1 = result.data as? Data
                                callback?.onResult(
                                    0,
                                    dataV1?.outputText,
                                    dataV1?.resource?.let { listOf(it) } ?: emptyList(),
                                    dataV1?.index?.let { listOf(it) } ?: emptyList(),
                                    dataV1?.chunkID?.let { listOf(it) } ?: emptyList(),
                                    emptyList(),
                                    true,
                                    "",
                                    dataV1?.requestID,
                                    null
                                )
                            }
                            // The trace file is named after the current search's requestId and
                            // holds its query followed by the raw finished packet.
                            TraceUtil.writeTraceFile(
                                requestId + ".txt",
                                query + "\n\n" + data
                            )
                        }

                        "error" -> {
                            // AI Unit 拉起 LLM 错误
                            val baseData: BaseData? = result.data
                            // Only V2 packets carry a usable code; in V1 mode the error is always
                            // reported as -1.
                            val code = if (useV2Result) {
                                baseData?.code ?: -1
                            } else {
                                -1
                            }
                            callback?.onResult(
                                code, "",
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                true,
                                baseData?.msg ?: "error",
                                baseData?.requestID,
                                null
                            )

                            TraceUtil.writeTraceFile(
                                requestId + ".txt",
                                query + "\n\n" + data
                            )
                            // The error is also sent as a code event, and the first-token state is
                            // reset so the next request measures afresh.
                            BuriedManager.getInstance().submit(
                                BuriedModel.createCodeEvent(baseData?.code ?: -1, baseData?.msg ?: "error")
                            )
                            firstTokenReceived = false
                            firstTokenLatency = -1L
                        }

                        else -> {
                            callback?.onResult(
                                -1,
                                data,
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                true,
                                "",
                                "",
                                null
                            )
                            firstTokenReceived = false
                            firstTokenLatency = -1L
                        }
                    }
                    // Stats come only with V2 data. When a packet carries them they are reported
                    // with the latencies measured so far, and the first-token measurement is then
                    // reset.
                    result.data?.apply {
                        val stats = (result.data as? DataV2)?.stats
                        if (stats != null) {
                            AIAskEvent.traceLlmRecall(
                                result.data as DataV2,
                                firstTokenLatency,
                                totalLatency
                            )
                            firstTokenReceived = false
                            firstTokenLatency = -1L
                        }
                    }
                } catch (e: Exception) {
                    // 拉起 LLM 回调异常
                    DmpLog.errorWithThrowable(
                        TAG,
                        "[instance=$instanceId] llm callback error",
                        e
                    )
                    // Any exception from parsing or from the branches above ends the request with
                    // code -1, the raw packet as content, and the exception message in the stage
                    // slot, and it is also reported as an exception event.
                    callback?.onResult(
                        -1,
                        data,
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        true,
                        "llm callback error:" + e.message,
                        "",
                        null
                    )

                    // 记录异常埋点
                    AIAskEvent.reportEvent(
                        AIAskEvent.ExceptionEvent(
                            "",
                            e.message ?: "",
                            -1
                        )
                    )
                }
            }

            /**
             * LLM进行RAG感知，返回结果错误
             */
            override fun onError(errCode: Int, errMsg: String?) {
                // The no-result reason is recorded at once, before the error is handed to a
                // coroutine.
                AIAskEvent.traceNoResultReason(
                    "streamException",
                    "errorCode=$errCode, errorMessage=$errMsg"
                )

                // Each error starts a new IO coroutine, so callback is read when that coroutine
                // runs, not when the error arrived.
                CoroutineScope(Dispatchers.IO).launch {
                    DmpLog.info(
                        TAG,
                        "[instance=$instanceId] llm return error: $errCode: $errMsg"
                    )
                    callback?.onResult(
                        errCode,
                        "",
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        true,
                        errMsg ?: "",
                        "",
                        null
                    )
                }
            }
        })
    }

    private fun logEmbeddingError(code: Int, msg: String) {
        DmpLog.error(
            TAG,
            "[instance=$instanceId] Embedding failed with code: " + code + ", msg: " + msg
        )
    }

    /**
     * 清除向量
     */
    private fun clearVectorIndexes() {
        // Runs only from checkEmbeddingVersion, after the cache has been cleared, when a saved
        // version's major or minor part changed.
        DmpLog.debug(
            TAG,
            "[instance=$instanceId] vector indexes are invalid, clear..."
        )
        val config = ConfigManager.getInstance()
        val resourcesMap =
            config.rusConfig.aiSearchConfig.aiSearchResource
        val resources = resourcesMap.keys
        for (key in resources) {
            // Each configured AI search resource is mapped to its id, and keys that map to -1 are
            // skipped.
            val resourceId = config.getResourceId(key)
            if (resourceId != -1) {
                DmpLog.debug(
                    TAG,
                    "[instance=$instanceId] clear vector index for [$key][$resourceId]..."
                )
                VectorTableAdapter.clearVectors(resourceId)
            }
        }
    }

    /**
     * Used only for models that are not the new version, via embedding.
     */
    private fun getPromptPrefix(): String {
        // 查询句子的inference需要在前面加一个prompt
        return "为这个句子生成表示以用于检索相关文章："
    }

    /**
     * 带缓存的文本特征向量计算
     * @param text 要计算的文本
     * @return 特征向量，失败返回null
     */
    @Synchronized
    fun embedTextCached(
            text: String,
            isQuery: Boolean = false,
            sizeForModel: Int = 0
    ): EmbeddingVector? {
        val beginTs = System.currentTimeMillis()
        // The cache key is the exact text alone, so calls with the same text but different isQuery
        // or sizeForModel share one entry. A hit returns before any model call or counting.
        var out = getEmbeddingCache().get(text)
        if (out != null) {
            return out
        }

        // The error callback is registered just before the first model call of this instance.
        if (!errorCallbackRegistered) {
            registerErrorCallback()
            errorCallbackRegistered = true
        }

        // 请求向量模型获取特征向量
        val modelResult =
            getEmbeddingClient().processEmbeddingWithSparseWeight(text, isQuery, sizeForModel, "")
        DmpLog.debug(
            TAG,
            "[instance=$instanceId] embedding: shape = (1 * ${modelResult?.embedding?.size}), cost ${System.currentTimeMillis() - beginTs}ms"
        )
        if (countingEnabled) {
            embeddingCount++
        }

        val embeddings = modelResult?.embedding
        // Empty sparse weights become null, so empty and missing weights look the same to callers.
        val sparseWeights: SparseArray<Float>? = modelResult?.sparseWeight?.run {
            when {
                size() != 0 -> modelResult.sparseWeight
                else -> null
            }
        }
        // A null model result is returned as null and not cached. A result with no dense embedding
        // is cached as a zero-length vector, so later calls for that text get it without asking
        // the model again.
        if (modelResult != null) {
            out = EmbeddingVector(embeddings ?: FloatArray(0), sparseWeights)
            getEmbeddingCache().put(text, out)
        }
        return out
    }

    override fun getStatus(): Int {
        return embeddingCount
    }

    /**
     * Turning counting on resets the count to 0; turning it off stops counting but keeps the last
     * count for getStatus.
     */
    override fun setUpdateEnabled(enabled: Boolean): Boolean {
        countingEnabled = enabled
        if (enabled) {
            embeddingCount = 0
        }
        return true
    }

    /**
     * Reports the vector size from the embedding client, not a parsed version number.
     */
    override fun getVersionCode(): Int? {
        val result = getEmbeddingClient().getVectorSize()
        return result.data
    }

    override fun getVersion(): String? {
        if (this.version == null) {
            this.version = getEmbeddingClient().getVersion()
        }
        return version
    }

    /**
     * Uses the same major-below-3 rule as checkEmbeddingVersion without needing three parts, so
     * "2.9" is legacy and "3.1.0" is not.
     */
    private fun isLegacyVersion(): Boolean {
        this.version = getVersion()
        val version = this.version
        if (version == null) {
            return false
        }

        val versions = version.split(".")
        if (versions.isEmpty())
            return false

        return versions[0].toInt() < 3
    }

    @Synchronized
    override fun isRunning(): Boolean {
        // Runs the whole version check, including any clearing and settings writes, on every call,
        // and returns isFull: true on first launch or after a change in the major or minor part.
        val pair = checkEmbeddingVersion()
        return pair.first
    }

    /**
     * These four status checks each call a different AIEnvHelper method and keep no state here.
     */
    override fun isSupported(): Boolean {
        return AIEnvHelper.isSceneSupported()
    }

    override fun isInitialized(): Boolean {
        return AIEnvHelper.isDetectSupported()
    }

    override fun isEnabled(): Boolean {
        return AIEnvHelper.isSceneDownloadNeeded()
    }

    override fun isReady(): Boolean {
        return AIEnvHelper.isSceneDownloaded()
    }

    /**
     * Returns this instance's hashCode string rather than anything read from the model.
     */
    override fun getModelName(): String {
        return instanceId
    }

    /**
     * Creates both clients if needed and starts them. The embedding client is shared, so each
     * instance calls start on the same client.
     */
    override fun prepare() {
        DmpLog.debug(TAG, "[instance=$instanceId] Warmup aiunit start")
        getSearchClient().start()
        getEmbeddingClient().start()
        DmpLog.debug(TAG, "[instance=$instanceId] Warmup aiunit end")
    }

    @Synchronized
    override fun searchBatch(texts: Array<out String>): List<EmbeddingVector>? {
        // Batches skip the cache and count every input text, but they register the error callback
        // the same way as single embeddings.
        val beginTs = System.currentTimeMillis()
        if (!errorCallbackRegistered) {
            registerErrorCallback()
            errorCallbackRegistered = true
        }

        if (texts.size > MAX_EMBEDDING_COUNT) {
            // 超过单次处理上限时只打印告警
            DmpLog.warn(
                TAG,
                "text batch size exceeds the maximum limit of embedding which may cause error."
            )
        }

        val embeddingResult: EmbeddingResult? =
            getEmbeddingClient().processEmbeddingsWithSparseWeights(texts.toMutableList(), false, 0, "")
        DmpLog.debug(
            TAG,
            "[instance=$instanceId] embeddings: size = ${embeddingResult?.embeddingArray?.size} cost ${System.currentTimeMillis() - beginTs}ms"
        )
        if (countingEnabled) {
            embeddingCount += texts.size
        }
        // A null result gives null. Otherwise one vector comes out for each entry of
        // embeddingArray, and null entries become zero-length arrays; for a legacy version the
        // sparse weights are dropped. For example, three texts under "2.x" give three vectors with
        // null weights.
        return if (embeddingResult == null) {
            null
        } else {
            val length = embeddingResult.embeddingArray.size
            val out = ArrayList<EmbeddingVector>()
            val isLegacyVersion = isLegacyVersion()
            for (i in 0 until length) {
                val sparseWeight = when {
                    isLegacyVersion -> null
                    else -> embeddingResult.sparseWeights[i]
                }
                val embedding = embeddingResult.embeddingArray[i] ?: FloatArray(0)
                out.add(EmbeddingVector(embedding, sparseWeight))
            }
            out
        }
    }

    override fun embedding(
            text: String,
            isQuery: Boolean,
            sizeForModel: Int
    ): EmbeddingVector? {
        // The isQuery and sizeForModel arguments are not used here. When
        // MarkdownUtils.isVersionAtMost300 accepts the version, the text goes to the model
        // unprefixed with isQuery true and size 1; otherwise it goes with the prompt prefix and
        // the default flags. Either way it is cached under the text actually sent.
        return if (MarkdownUtils.isVersionAtMost300(getVersion())) {
            embedTextCached(text, true, 1)
        } else {
            embedTextCached(getPromptPrefix() + text)
        }
    }

    override fun clearResource(requestId: String) {
        DmpLog.info(TAG, "stopAiSearch now $requestId")
        // Asks the search client to stop the given request; the callback and the stored request id
        // stay as they are.
        getSearchClient().stopSearch(requestId, ContextUtils.getContext().packageName)
    }

    override fun classifyQuery(query: String, extend: MutableMap<String, Any>): QueryClassifyData? {
        // The caller's map is changed in place: its "query" entry is set before the map is
        // serialized.
        extend["query"] = query
        val request = GsonHelper.toJson(extend)!!
        if (request.isEmpty()) {
            DmpLog.warn(TAG, "classifyQuery with empty request")
            return null
        }
        val response =
            getSearchClient().requestQueryClassification(request, ContextUtils.getContext().packageName)
        if (response.isNullOrEmpty()) {
            DmpLog.warn(TAG, "classifyQuery $request has empty response")
            return null
        }

        val queryClassifyResponse =
            GsonHelper.fromJson(response, QueryClassifyResponse::class.java)
        // A reply that does not parse, or that carries a non-zero code, gives null; only code 0
        // returns its data.
        if (queryClassifyResponse == null || queryClassifyResponse.code != 0) {
            DmpLog.warn(
                TAG,
                "classifyQuery $request with error response $response"
            )
            return null
        }

        DmpLog.info(
            TAG,
            "classifyQuery $request succeed with $response"
        )
        return queryClassifyResponse.data
    }

    /** The caller's package only goes to the log; the search itself is the same as [search]. */
    override fun searchWithSource(name: String, text: String, resultCallback: AIClientCallback, source: String) {
        DmpLog.info(TAG, "searchWithSource $name from $source")
        search(name, text, resultCallback, true)
    }

    override fun checkUpdate(): Boolean {
        return AIEnvHelper.isNeedUpdateAIConfig()
    }

    /** Bill or not, from the model's binary classification; null when it gives no answer. */
    override fun evaluateQuery(classifyName: String, status: MutableMap<String, Any>): Boolean? {
        // As in classifyQuery, the caller's map gains a "query" entry, and a failed serialization
        // returns null.
        status["query"] = classifyName
        val request = GsonHelper.toJson(status) ?: return null
        val response = getSearchClient().requestBillBinaryClassification(
            request, ContextUtils.getContext().packageName
        )
        if (response.isNullOrEmpty()) {
            DmpLog.warn(TAG, "evaluateQuery has empty response")
            return null
        }
        val billResponse = GsonHelper.fromJson(response, BillClassifyResponse::class.java)
        // Only a parsed reply with code 0 yields isBilling; any other reply gives null.
        return if (billResponse == null || billResponse.code != 0) null else billResponse.data.isBilling
    }

    override fun recognizeBillIntent(billIntentRequest: BillIntentRequest): BillQueryIntent? {
        // A failed serialization or an empty reply gives null; otherwise the parsed intent, or
        // null if it does not parse, is returned as is.
        val request = GsonHelper.toJson(billIntentRequest) ?: return null
        val response = getSearchClient().requestBillIntentClassify(
            request, ContextUtils.getContext().packageName
        )
        if (response.isNullOrEmpty()) {
            DmpLog.warn(TAG, "recognizeBillIntent has empty response")
            return null
        }
        return GsonHelper.fromJson(response, BillQueryIntent::class.java)
    }

    /** The API level a query comes in through; the data mask matchers are keyed by it. */
    enum class ApiVersion {
        BILL
    }
}
