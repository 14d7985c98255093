/*
 * Runs one AI-ask request from start to finish. doSearch() first filters resources, which sets the
 * bypass list. It then launches the local searches and the bypass searches, each bypass search
 * capped at 500 ms, on a coroutine scope. Bill questions go to a bill QA flow; other queries go
 * through data selection, an LLM request build and the client call. Model replies arrive in
 * ResourceCallback, which drops unknown, invalid and duplicate hits, then either streams status or
 * builds the final docInfo through the strategy and database metadata. Every outgoing result
 * passes through ResultDelegateWrapper, which drops results after a stop, runs the registered
 * handlers and finishes the work on a completed result.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.google.gson.JsonArray
import com.oplus.oss.bussiness.framework.search.SearchIndex
import com.oplus.oss.bussiness.framework.search.SearchIndexRegistry
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.AIClientCallback
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.strategy.FinalResult
import com.oplus.oss.common.ai.strategy.merge.DataSelector
import com.oplus.oss.common.ai.strategy.PostInputData
import com.oplus.oss.common.ai.util.SettingsLLMDataDeduplicationUtil
import com.oplus.oss.common.ai.util.TraceUtil
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DebugFlags
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.llmrequest.BypassStrategyConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.indexengine.FullIndexManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.CloudSearchResourceRegistry
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer.RequestParameterManager
import com.oplus.oss.enginecore.searchengine.aisearch.data.LLMRequestData
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager
import com.oplus.oss.enginecore.searchengine.aisearch.generator.SearchRequestBuilder
import com.oplus.oss.enginecore.searchengine.aisearch.resultproccess.AiAskResultHandler
import com.oplus.oss.enginecore.searchengine.aisearch.resultproccess.NoResultHandler
import com.oplus.oss.enginecore.searchengine.aisearch.resultproccess.SslCertificateHandler
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.BillTableAdapter
import com.oplus.oss.provider.SearchProvider
import com.search.queryparser.Query
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * @brief: Ai ask work
 * @details: Ai ask request work
 */
open class AiAskWork(
        query: String,
        caller: String, bundle: Bundle?,
        resultCallback: ResultCallback?,
        isRecontinue: Boolean = false
) : AiSearchWork(query, caller, bundle, resultCallback, isRecontinue) {

    /**
     * Bit set recording which reply phase has been seen. Status 0 sets FLAG_STOPPED (value 4) and
     * status 1 sets FLAG_COMPLETED (value 2). Bits only accumulate, because nothing in the class
     * clears them. Only the completed bit is ever read, by sendResult.
     */
    class StateFlags {
        private var flags = 0

        fun markStopped() {
            flags = flags or FLAG_STOPPED
        }

        fun markCompleted() {
            flags = flags or FLAG_COMPLETED
        }

        fun isCompleted(): Boolean = (flags and FLAG_COMPLETED) != 0

        companion object {
            const val FLAG_STOPPED = 1 shl 2
            const val FLAG_COMPLETED = 1 shl 1
        }
    }

    /**
     * Bypass resource configs chosen by filterResources and empty until it runs. doSearch(query)
     * searches each of them, and ResourceCallback accepts their data types even when they have no
     * resource id.
     */
    private var bypassStrategies: List<BypassStrategyConfig> = emptyList()
    /**
     * Handlers applied, in insertion order, to every result forwarded by ResultDelegateWrapper.
     * They are filled once in init.
     */
    private val resultProcessors = mutableListOf<AiAskResultHandler>()
    /**
     * Wraps the base callback so that every result this class emits goes through stop checks,
     * result-code decoration and the handlers before it reaches the caller.
     */
    internal val resultCallback = ResultDelegateWrapper(callback)
    /**
     * Optional map under "aiAskExtension". It is null when the bundle is null or the key is
     * absent, and then callerType and parentId are null too.
     */
    private val extension: HashMap<*, *>? =
            bundle?.getSerializable("aiAskExtension", HashMap::class.java)

    /**
     * Empty string when the extension lacks "callerType", and null when the value is not a String.
     * A value of "watch" in any letter case makes sendResult strip "**" from answers.
     */
    @Suppress("UNCHECKED_CAST")
    private val callerType: String? =
            (extension as Map<Any?, Any?>?)?.getOrDefault("callerType", "") as? String
    @Suppress("UNCHECKED_CAST")
    private val parentId: String? =
            (extension as Map<Any?, Any?>?)?.getOrDefault("parentID", "") as? String
    /**
     * Scope hint used in every AISearchHelper.buildPreferHint call. It is an empty string when the
     * bundle has no "preferScope".
     */
    private val preferScope: String = bundle?.getString("preferScope") ?: ""
    private var state = StateFlags()
    /**
     * Set at the start of each doSearch(query) run and read by sendResult to report how long a
     * gallery-only fallback took.
     */
    private var lastQueryTime: Long = 0
    private var parsedQuery: Query? = null
    /**
     * Last intent traced, so the LLM-response-start event fires once for each new or changed
     * intent and not on every streamed chunk.
     */
    private var lastIntent = ""

    private val searchType: String = "aisearch"
    /**
     * Logs uncaught coroutine failures. Paired with SupervisorJob, a failing child is logged and
     * does not cancel sibling coroutines in the scope.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        DmpLog.error(TAG, "[caller=$caller] coroutine exception: ${throwable.message}")
    }
    /**
     * Scope for the search pipeline launched by doSearch(query). release() cancels it, which stops
     * any search still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    /**
     * Per bypass search limit. A bypass search that takes longer yields null from
     * withTimeoutOrNull and contributes no cursor.
     */
    private val timeoutMs = 500L
    private var sceneFlag = false
    /**
     * Lets dispatchResult send at most one non-final result with documents for this work. It is
     * set to false before that send.
     */
    private var reSearchAllowed = true

    /**
     * 是否为智能账本场景
     */
    private val isBillQAScene: Boolean
        get() = bundle?.getBoolean("isBillQAScene", false) ?: false

    /**
     * Registration order decides the order the handlers run in. When "askUI" is true,
     * NoResultHandler sees each result before SslCertificateHandler.
     */
    init {
        // 注册结果处理器
        if (bundle?.getBoolean("askUI") == true) {
            resultProcessors.add(NoResultHandler())
        }
        resultProcessors.add(SslCertificateHandler())
    }

    /**
     * 处理账目查询流程。
     * @param queryJson 拼好的账目查询请求 JSON
     * @param billCount 命中的账目数量（仅用于日志）
     * @param needCreateSession 为 true 时直接把请求 JSON 回调给调用方
     */
    private fun handleBillQuery(queryJson: String, billCount: Int, needCreateSession: Boolean) {
        DmpLog.info(TAG, "[caller=$caller] Bill query flow: processing $billCount bill results")
        DmpLog.debug(TAG, "[caller=$caller] Bill query request: ${DmpLog.sanitize(queryJson)}")
        TraceUtil.writeTraceFile("${requestId}-bill-request.txt", queryJson)

        // For a session-creation request, the bill JSON itself is returned to the caller as a
        // completed status-0 result, and the AI client is never called.
        if (needCreateSession) {
            resultCallback.onResult(0, queryJson, "", true, "", requestId, null)
            return
        }

        // Callers reporting version 10208 or newer are sent status 1000040 before the request. A
        // missing version reads as -1 and skips it, as does 10207.
        val queryVersion = bundle?.getLong("AiAskVersionCode") ?: -1L
        if (queryVersion >= 10208L) {
            notifyStatus(1000040, false)
        }
        // The client is read once into a local, so the null check and the call use the same
        // reference.
        val client = aiClient
        if (client != null) {
            client.searchWithSource(requestId, queryJson, this.ResourceCallback(), callingApp)
        } else {
            DmpLog.error(TAG, "[caller=$caller] mAIClient is null, cannot call requestBillQA")
        }
        // Stop checkpoint after dispatch, so a stop requested during the client call still ends
        // the work.
        if (isStopped) {
            DmpLog.debug(TAG, "[caller=$caller] Stop checkpoint to stop")
            stopWork()
        }
    }

    /**
     * sceneFlag is only read and written through these accessors.
     */
    fun isSceneFlag(): Boolean {
        return sceneFlag
    }

    fun setSceneFlag(flag: Boolean) {
        this.sceneFlag = flag
    }

    /**
     * Index-aligned lists: finalResIDs[i], finalDocIds[i], finalRealResources[i] and
     * finalChunkIDs[i] describe the same hit. The resource id is -1 for bypass and cloud hits.
     * dispatchResult passes an empty chunk list.
     */
    data class SuccessResult(
        val errorMsg: String,
        val finalResIDs: List<Int>,
        val finalDocIds: List<String>,
        val finalRealResources: List<String>,
        val finalChunkIDs: List<String>,
        val probeResult: List<String>?,
        val keywords: List<String>,
        val content: String?,
        val cloudData: Map<String, JsonArray>?,
        val queryIntent: String?,
        val useLongMemory: Boolean?
    )

    /**
     * Receives model replies for one request. A new instance is created per client call, so
     * strategyResult, the cached streaming strategy result, is computed at most once per request.
     */
    inner class ResourceCallback : AIClientCallback {
        private var strategyResult: FinalResult? = null

        override fun onResult(
                status: Int, content: String?, resources: List<String>,
                docIds: List<String>, chunkIDs: List<String>, keywords: List<String>,
                scorePredictorSelected: Boolean, errorMsg: String, intent: String?,
                probeResult: List<String>?, queryIntent: String?,
                cloudData: Map<String, JsonArray>?, useLongMemory: Boolean?
        ) {
            // Replies that arrive after a stop are not processed, and only the stop handling runs.
            if (isStopped) {
                stopWork()
                return
            }
            // Traces the response start when an intent first appears or changes, for example
            // "search" then "search" traces once and "chat" traces again.
            if (intent != null && (lastIntent == "" || intent != lastIntent)) {
                lastIntent = intent
                AIAskEvent.traceLlmResponseStart(intent, System.currentTimeMillis().toString(), status.toString(), errorMsg, isBillQAScene)
            }
            // Five parallel lists, always appended together, so an index refers to the same hit in
            // every list.
            val validResources = mutableListOf<String>()
            val validRealResources = mutableListOf<String>()
            val validDocIds = mutableListOf<String>()
            val validChunkIds = mutableListOf<String>()
            val validResIds = mutableListOf<Int>()
            // docIds must hold at least as many entries as resources. chunkIDs may be shorter, and
            // missing chunk ids become an empty string.
            for (i in resources.indices) {
                // Maps the model's data type name to a resource name, falling back to the raw name
                // when there is no mapping.
                val realDataType: String = AISearchHelper.mapLlmDataTypeToResource(resources[i]) ?: resources[i]
                val resId = ConfigManager.getInstance().getResourceId(realDataType)
                val isCloudResource =
                        ConfigManager.getInstance().rusConfig.aiSearchConfig.isCloudResource(realDataType)
                // A hit is kept if its type has a resource id, is a bypass type or is a cloud
                // resource. Only the first case gives a resId other than -1.
                if (resId != -1 || bypassStrategies.any { it.mDataType == realDataType } || isCloudResource) {
                    // The doc id must parse as a non-negative integer, so "-3" and "abc" are
                    // dropped. This is what makes the later docId.toInt() calls in sendResult
                    // succeed.
                    if (docIds[i].toIntOrNull() != null && docIds[i].toInt() >= 0) {
                        var valid = false
                        // Linear duplicate scan on the (docId, raw resource) pair. A second
                        // ("Picture", "5") is skipped, while ("Contacts", "5") is still kept.
                        for (index in validDocIds.indices) {
                            if (validDocIds[index] == docIds[i] && validResources[index] == resources[i]) {
                                valid = true
                            }
                        }
                        if (!valid) {
                            validResources.add(resources[i])
                            validRealResources.add(realDataType)
                            validDocIds.add(docIds[i])
                            validChunkIds.add(if (i>=0 && i<chunkIDs.size) chunkIDs[i]  else "")
                            validResIds.add(resId)
                        }
                    }
                }
            }
            // Status 0 sends the final result built from the filtered hits. Status 1 is routed
            // through dispatchResult. Any other status is forwarded unchanged with empty docInfo,
            // and scorePredictorSelected is used as isCompleted.
            when (status) {
                0 -> {
                    state.markStopped()
                    val result = SuccessResult(
                        errorMsg, validResIds, validDocIds, validRealResources, validChunkIds,
                        probeResult, keywords, content, cloudData,
                        queryIntent, useLongMemory
                    )
                    sendResult(result)
                }

                1 -> {
                    state.markCompleted()
                    val cursors = cursorHolder.cursors
                    // useLongMemory doubles as the success flag, and a null value counts as false.
                    val llmSucceeded = useLongMemory ?: false
                    dispatchResult(errorMsg, content, cursors, docIds, keywords, llmSucceeded, probeResult, queryIntent, cloudData, validResIds, validDocIds, validRealResources)
                }
                else -> {
                    resultCallback.onResult(status, content ?: "", "", scorePredictorSelected, errorMsg, requestId, null, null)
                }
            }
        }

        /**
         * Handles a status-1 reply. It reports known errors, streams content while no documents
         * are named, and allows one non-final result carrying documents.
         */
        fun dispatchResult(errorMsg: String, content: String?, cursors: List<Cursor>, docIds: List<String>, keywords: List<String>, llmSucceeded: Boolean, probeResult: List<String>?, queryIntent: String?, cloudData: Map<String, JsonArray>?, validResIds: MutableList<Int>, validDocIds: MutableList<String>, validRealResources: MutableList<String>) {
            // Only "reranker" and "llm" produce an error status. Any other non-empty errorMsg ends
            // the call silently.
            if (errorMsg.isNotEmpty()) {
                when (errorMsg) {
                    "reranker" -> {
                        notifyStatus(1000020, false, errorMsg)
                    }

                    "llm" -> {
                        notifyStatus(1000030, false, errorMsg)
                    }
                }
                return
            }
            // Empty or null content produces no output for this chunk.
            if (content.isNullOrEmpty()) {
                return
            }
            // With no doc ids, the chunk is streaming text. With doc ids, only the first such
            // chunk may send documents, and only when fallback is allowed. Later ones are sent as
            // plain content with status 1000050.
            if (docIds.isEmpty()) {
                handleStreamingStep(content, cursors, keywords, llmSucceeded)
            } else if (reSearchAllowed) {
                if (!isFallbackAllowed) {
                    notifyStatus(1000050, false, null, content)
                    return
                }
                // Cleared before sending, so doc-bearing chunks that arrive afterwards fall to the
                // plain-content branch.
                reSearchAllowed = false
                val result = SuccessResult(
                        errorMsg, validResIds, validDocIds, validRealResources, ArrayList(),
                        probeResult, keywords, content, cloudData, queryIntent, llmSucceeded
                )
                sendResult(result, containsResult = false)
            } else {
                notifyStatus(1000050, false, null, content)
            }
        }

        /**
         * Decides what a streamed chunk without doc ids produces: plain content, a default
         * local-data answer, or a final no-result.
         */
        fun handleStreamingStep(content: String, cursors: List<Cursor>, keywords: List<String>, llmSucceeded: Boolean) {
            // For the speech assistant caller, long-memory replies pass through as plain content,
            // and the local fallback checks below are skipped.
            if (callingApp == "com.heytap.speechassist" && llmSucceeded) {
                notifyStatus(1000050, false, null, content)
                DmpLog.info(TAG, "LongMemory was used in the streaming step when caller is BREENO")
                return
            }
            // The strategy runs on the local cursors only once, and later chunks reuse the cached
            // result.
            if (strategyResult == null) {
                strategyResult = strategy.execute(PostInputData(cursorList = cursors, keywords = keywords, queryParams = bundle, query2Terms = extraMap))
            }
            // Scene 1 means the strategy chose default local data. That data is sent as a
            // completed 1000060 result with a prefer hint, and then the work stops.
            if (strategyResult?.scene == 1) {
                val resourceTypes = strategyResult?.resourceTypes ?: emptyList()
                val preferContent = AISearchHelper.buildPreferHint(preferScope, resourceTypes)
                val docInfo = strategyResult?.docInfo?.authorizedDocInfoString(callingApp) ?: ""
                resultCallback.onResult(1000060, preferContent, docInfo, true, "use default data", requestId)
                val msg = "[caller=$caller] no docids return local photos"
                DmpLog.info(TAG, msg)
                AIAskEvent.traceLlmRecallFallBack(requestId, callingApp, msg)
                stopWork()
            } else if ((callingApp == "com.heytap.speechassist" && !llmSucceeded)
                    || callingApp == "com.heytap.quicksearchbox") {
                val noResult = "No result recalled for Breeno or QuickSearch"
                notifyStatus(-10, true, noResult)
                DmpLog.info(TAG, noResult)
                AIAskEvent.traceLlmRecallFallBack(requestId, callingApp, noResult)
                stopWork()
            } else {
                notifyStatus(1000050, false, null, content)
            }
        }

        /**
         * Builds the single result for a reply with documents. It loads metadata per hit, runs the
         * strategy, authorizes docInfo for the calling app, picks the answer text and status, and
         * attaches settings intents.
         */
        fun sendResult(result: SuccessResult, containsResult: Boolean = true) {
            val errorMsg = result.errorMsg
            val docIdList = result.finalDocIds
            val metaList = mutableListOf<FieldStore?>()
            val settingsMetaList = mutableListOf<FieldStore?>()
            for ((resId, docId) in result.finalResIDs.zip(docIdList)) {
                // Hits with resId -1 and doc ids above 200000 skip the database lookup. A null is
                // still appended, so metaList stays index-aligned with docIdList.
                val meta = if (resId == -1 || docId.toInt() > 200000) {
                    null
                } else {
                    DatabaseManager.getInstance().getMetaRecord(resId, docId.toInt())
                }
                // Settings hits are collected separately, including null metadata, and each one
                // becomes an action intent below.
                if (resId == ConfigManager.getInstance().getResourceId("settings")) {
                    settingsMetaList.add(meta)
                }
                metaList.add(meta)
            }
            bundle?.putString("content", result.content)
            bundle?.putString("content", result.content)
            // In the bill scene, chunk ids are held back from the strategy because they are used
            // below to look up bill rows.
            val queryChunkId: List<String> = if (isBillQAScene) emptyList() else result.finalChunkIDs
            val postInputData = PostInputData(result.finalRealResources, docIdList, queryChunkId, metaList, result.probeResult, cursorHolder.cursors, result.keywords, bundle, extraMap, result.cloudData, callingApp)

            // 设置原始的 queryIntent
            result.queryIntent?.let { postInputData.queryIntent = it }
            val finalResult = strategy.execute(postInputData)
            var docInfo = finalResult?.docInfo
            // Authorization filters docInfo for the calling app. A null strategy result leaves
            // docInfo null.
            docInfo = docInfo?.authorizeDocInfo(callingApp)
            var localDocInfoString: String? = docInfo.toJson()
            var localDocInfoList: List<Map<String, Any>>? = docInfo?.docInfo

            // 智能账本场景：docInfo 由本地账本数据重新构建
            if (isBillQAScene) {
                val chunkIdList = result.finalChunkIDs.toList()
                val localCursor = BillTableAdapter.queryBillsByIds(chunkIdList, requestId)
                val billSearchInput = BillRowConverter.buildSearchInput(localCursor, result.probeResult, caller)
                if (billSearchInput != null) {
                    localDocInfoString = billSearchInput.authorizedDocInfoString(caller)
                    localDocInfoList = billSearchInput.docInfo
                }
            }
            val docMap = requestId + "-docInfo.txt"
            TraceUtil.writeTraceFile(docMap, localDocInfoString ?: "")
            // Produces one settings intent per settings hit, in hit order.
            val actionIntents = ArrayList(settingsMetaList.map {
                AISearchHelper.buildSettingsIntent("settings", it)
            })
            // A result that carries documents uses 1000060, and a non-final one uses 1000050. The
            // status may be overridden to -10 below.
            val result2 = if (containsResult) 1000060 else 1000050
            val localAnswerContent = result.content
            var statusCode = result2
            // With no model text, local docs produce a prefer hint, and no docs produce empty text
            // with status -10. With model text, a prefer hint replaces it only when there are
            // local docs, the reply is not completed and no doc ids were returned.
            val content = if (localAnswerContent.isNullOrEmpty()) {
                if (!localDocInfoList.isNullOrEmpty()) {
                    // allPicture accepts both picture resource names, but pictureCount counts only
                    // "Picture". Three "Picture" hits plus two gallery hits give true and 3.
                    val allPicture: Boolean = localDocInfoList.all { it["resource"] == "Picture" || it["resource"] == "com.oneplus.gallery#picture" }
                    val pictureCount: Int = localDocInfoList.count { it["resource"] == "Picture" }
                    if (allPicture) {
                        val queryDuration = System.currentTimeMillis() - lastQueryTime
                        AIAskEvent.traceGalleryFallback(requestId, queryText, pictureCount, queryDuration)
                    }
                    DmpLog.info(TAG, "Use localAnswerContent for search intent")
                    val resourceTypes = finalResult?.resourceTypes ?: emptyList()
                    AISearchHelper.buildPreferHint(preferScope, resourceTypes)
                } else {
                    DmpLog.info(TAG, "llm didn't return content and no dmp doc")
                    statusCode = -10
                    ""
                }
            } else {
                // state.isCompleted() is true once any status-1 reply has been handled, so the
                // prefer-hint branch applies only before that.
                val answer = if (!localDocInfoList.isNullOrEmpty() && !state.isCompleted() && docIdList.isEmpty()) {
                    val resourceTypes = finalResult?.resourceTypes ?: emptyList()
                    AISearchHelper.buildPreferHint(preferScope, resourceTypes)
                } else {
                    // Breeno特殊处理（doc为空且没有返回的文档）
                    if (callingApp == "com.heytap.speechassist" && localDocInfoList.isNullOrEmpty() && docIdList.isEmpty() && result.useLongMemory == false) {
                        statusCode = -10
                    }
                    localAnswerContent
                }
                // 手表调用方去掉回复中的 **
                if (callerType?.lowercase() == "watch") answer.replace("**", "") else answer
            }
            // The extra bundle carries the settings intents. The wrapper then adds its result code
            // and decoration to it.
            val extra = Bundle()
            extra.putParcelableArrayList("actionIntents", actionIntents)
            resultCallback.onResult(statusCode, content, localDocInfoString ?: "", containsResult, errorMsg, requestId, null, extra)
        }
    }

    /**
     * 账本二次检索结果，包含各子条件的 cursor 及复用的 SearchContext。
     */
    data class BillReSearchResult(
        val intentIdx2Cursor: Map<Int, AISearchSyncCursor>,
        val searchContext: SearchContext
    )

    /**
     * 单个账本子条件的二次检索结果。
     *
     * @param cursor 检索返回的 cursor
     * @param searchContext 该子条件检索时的 SearchContext
     * @param conditionIndex 该结果对应的账本子条件索引
     */
    data class SingleIntentSearchResult(
        val cursor: AISearchSyncCursor,
        val searchContext: SearchContext,
        val conditionIndex: Int
    )

    /**
     * 账本场景二次检索入口，按子条件逐条检索本地账本。
     *
     * @return 检索结果；若云侧未给出条件或全部检索失败，返回 null
     */
    private fun reSearchBillWithIntent(intent: BillQueryIntent): BillReSearchResult? {
        /**
         * A bill intent with no sub-conditions returns null before any search starts.
         */
        val totalIntents = intent.billsResult.size
        DmpLog.info(TAG, "[caller=$caller] Re-searching bill with cloud intent, intentCount=$totalIntents")
        if (totalIntents == 0) {
            DmpLog.report(TAG, "[caller=$caller] No bill conditions in cloud intent")
            return null
        }

        return try {
            // runBlocking holds the calling thread until every condition's search has returned.
            // awaitAll keeps condition order, and failed conditions become null and are dropped.
            val intentResults: List<SingleIntentSearchResult> = runBlocking {
                intent.billsResult.mapIndexed { index, condition ->
                    async { reSearchIntent(condition, index, intent) }
                }.awaitAll().filterNotNull()
            }

            if (intentResults.isEmpty()) {
                DmpLog.report(TAG, "[caller=$caller] All intent re-searches failed")
                return null
            }

            // Cursors are keyed by the original condition index, so the gaps left by failed
            // conditions stay visible. Insertion order follows condition order, and the map is
            // sized for at least 16 entries.
            val intentCursors = LinkedHashMap<Int, AISearchSyncCursor>(intentResults.size.coerceAtLeast(16))
            intentResults.forEach { result ->
                intentCursors[result.conditionIndex] = result.cursor
            }
            // The total is the sum of each cursor's getMaxCount and is used only for logging.
            var totalResultCount = 0
            intentCursors.values.forEach { cursor ->
                totalResultCount += cursor.getMaxCount()
            }
            // The first successful condition's SearchContext is reused for the whole result and
            // receives the full multi-condition intent.
            val firstSearchContext = intentResults.first().searchContext
            firstSearchContext.setBillQueryIntent(intent)
            DmpLog.info(TAG, "[caller=$caller] Re-search bill completed, intentCount=$totalIntents, successCount=${intentResults.size}, totalResultCount=$totalResultCount")
            BillReSearchResult(intentCursors, firstSearchContext)
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "[caller=$caller] Re-search bill failed", e)
            null
        }
    }

    /**
     * 执行单个账本子条件的本地检索。
     *
     * @param condition 当前子条件
     * @param intentIndex 当前子条件索引
     * @param intent 账本查询意图
     * @return 含 cursor 和 SearchContext 的结果，失败时返回 null
     */
    private fun reSearchIntent(condition: BillCondition, intentIndex: Int, intent: BillQueryIntent): SingleIntentSearchResult? {
        val startTime = System.currentTimeMillis()
        DmpLog.debug(TAG, "[caller=$caller] Re-search intent[$intentIndex]: goal=${condition.goal}")
        var intentCursor: AISearchSyncCursor? = null
        return try {
            // 用单个子条件构建账本意图
            val singleIntent = BillQueryIntent(intent.intentType, listOf(condition))
            val cursor = searchBillWithIntent(singleIntent)
            if (cursor is AISearchSyncCursor) {
                intentCursor = cursor
                // Takes the most recent context recorded for the bill index, which
                // searchBillWithIntent appends after each search. Without one, the cursor is
                // closed and the method returns null.
                val searchContext = searchContexts.lastOrNull { it.syntaxRequest?.index == "com.oplus.aimemory#billsDonate_Bills" }
                    ?: run {
                        cursor.close()
                        DmpLog.report(TAG, "[caller=$caller] Re-search intent[$intentIndex]: no SearchContext found")
                        return null
                    }
                val duration = System.currentTimeMillis() - startTime
                DmpLog.debug(TAG, "[caller=$caller] Re-search intent[$intentIndex] completed, resultCount=${cursor.getMaxCount()}, duration=${duration}ms")
                SingleIntentSearchResult(cursor, searchContext, intentIndex)
            } else {
                DmpLog.report(TAG, "[caller=$caller] Re-search intent[$intentIndex] returned null cursor")
                null
            }
        } catch (e: Exception) {
            // Closes a cursor obtained before the failure, so a failed condition leaves no open
            // cursor from that point.
            intentCursor?.close()
            DmpLog.errorWithThrowable(TAG, "[caller=$caller] Re-search intent[$intentIndex] failed", e)
            null
        }
    }

    /**
     * 使用账本结构化意图进行本地账本检索。
     */
    fun searchBillWithIntent(intent: BillQueryIntent): Cursor? {
        // Returns null without searching when the bill resource has no configured id.
        if (-1 == ConfigManager.getInstance().getResourceId("com.oplus.aimemory#billsDonate_Bills")) {
            DmpLog.debug(TAG, "[caller=$caller] searchBillWithIntent: resource not supported")
            return null
        }
        return try {
            val billSetting: SearchIndex? = SearchIndexRegistry.getInstance().getByResource("com.oplus.aimemory#billsDonate_Bills")
            // The request uses the overall query text. The structured intent travels separately as
            // JSON under additionalAttributes["billQueryIntent"].
            val searchBundle: Bundle = SearchRequestBuilder.buildRequest(
                "com.oplus.aimemory#billsDonate_Bills", queryText, false, bundle, null
            )
            // 将账本意图注入 additionalAttributes
            val additionalAttributes = searchBundle.getBundle("additionalAttributes")
                ?: Bundle()
            additionalAttributes.putString("billQueryIntent", GsonHelper.toJson(intent))
            searchBundle.putBundle("additionalAttributes", additionalAttributes)

            val subCursor = SearchProvider.doSearch(callingApp, billSetting, searchBundle)
            // 记录本次检索的 SearchContext
            val context = SearchContextHolder.getContext()
            if (context != null) {
                searchContexts.add(context)
            }
            subCursor
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "[caller=$caller] searchBillWithIntent error", e)
            null
        }
    }

    /**
     * 旁路资源检索。
     */
    private suspend fun searchExternal(config: BypassStrategyConfig, query: String): Cursor? {
        // Runs the bypass search on the IO dispatcher. A null data type is searched as an empty
        // resource name.
        return withContext(Dispatchers.IO) {
            val setting = SearchIndexRegistry.getInstance().getByResource(config.mDataType)
            val searchBundle = SearchRequestBuilder.buildRequest(config.mDataType ?: "", query, false, bundle, null)
            SearchProvider.doSearch(callingApp, setting, searchBundle)
        }
    }

    /**
     * Narrows the resources through the base class, then chooses the bypass strategies from the
     * RUS external resources.
     */
    override fun filterResources(bundleCaller: Bundle?) {
        super.filterResources(bundleCaller)
        // Picture access defaults to true when the bundle or the key is missing.
        val pictureEnable = bundleCaller?.getBoolean("pictureAccess", true) ?: true
        // When the base filter removed everything, bypassStrategies keeps its previous value,
        // which is empty on the first run.
        if (isFilteredOut()) {
            DmpLog.info(TAG, "[caller=$caller] Filtered current aiSearch resource = ${resourceConfigs.map { it.key }},bypass search is empty")
            return
        }
        val externalResources = RUSManager.getInstance().rusConfig.aiSearchConfig.externalResources
        val sample = externalResources.map { BypassStrategyConfig(it.key, it.value.recallStrategy, it.value.getPackage() ?: "") }
        // Only the two picture types survive, and only with picture access and
        // DebugFlags.isSearchBypassed(). The package must also be allowed or match the caller. A
        // "Contacts" entry is always dropped.
        val filteredStrategies = sample.filter { config ->
            if (((config.mDataType == "Picture" && pictureEnable && DebugFlags.isSearchBypassed())
                            || (config.mDataType == "com.oneplus.gallery#picture" && pictureEnable && DebugFlags.isSearchBypassed()))) {
                isPackageAllowed(config.mPackage) || AppAccessManager.isPackageMatching(config.mPackage, callingApp)
            } else false
        }
        bypassStrategies = filteredStrategies
        DmpLog.info(TAG, "[caller=$caller] Filtered current aiSearch resource = ${resourceConfigs.map { it.key }},bypass search=${bypassStrategies.map { it.mDataType }}")
    }

    /**
     * Sends the built request with the same version gate as the bill flow. aiClient must be
     * non-null here, since !! throws otherwise.
     */
    override fun handleLlmRequest(requestJson: String, requestId: String, maxVersion: Long) {
        if (maxVersion >= 10208) {
            notifyStatus(1000040, false)
        }
        aiClient!!.search(requestId, requestJson, this.ResourceCallback(), true)
        // Stop checkpoint after the client call, as in handleBillQuery.
        if (isStopped) {
            DmpLog.debug(TAG, "[caller=$caller] Stop checkpoint to stop")
            stopWork()
        }
    }

    /**
     * The base class returns true while the LLM has not timed out. On timeout, the masking session
     * is cleared, a completed 100101 result is sent before stopWork, and false is returned.
     */
    override fun checkLlmTimeout(): Boolean {
        val isNotTimeout = super.checkLlmTimeout()
        if (!isNotTimeout) {
            DmpLog.report(TAG, "[caller=$caller] request id: ${requestId} llm timeout, stop")
            AIAskEvent.traceTimeoutError(requestId, "llm plugin timeout, stop")
            DataMaskManager.getInstance().clearSession(requestId)
            resultCallback.onResult(
                    100101,
                    "",
                    "",
                    true,
                    "llm timeout",
                    requestId,
                    null
            )
            stopWork()
        }
        return isNotTimeout
    }

    /**
     * Builds the LLM request JSON. Returns null after sending a fallback result itself when no
     * request can be built, so callers must skip handleLlmRequest on null.
     */
    override fun buildLlmRequest(
            query: String,
            prefer: String?,
            cursors: List<Cursor>,
            requestId: String,
            isOldApi: Boolean,
            useDefaultResult: Boolean,
            m1Id: String?,
            isOnline: Boolean
    ): String? {
        // Only the first date range of the parsed query is sent, as startTime and endTime strings
        // in "yyyy-MM-dd HH:mm:ss". Without a range, timeInfo is null.
        val timeRange = parsedQuery?.timeRanges?.dateRangeList?.firstOrNull()
        val timeInfo: Map<String, String>? = timeRange?.let {
            val (start, end) = FallbackValues.toLocalDateTimePair(it)
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            mapOf(
                "startTime" to start.format(fmt),
                "endTime" to end.format(fmt)
            )
        }

        val isExternalSupported = CloudSearchResourceRegistry.isAISearchSupported(callingApp, bundle)

        val llmRequestData = AISearchHelper.buildLlmRequest(
            requestId, query, prefer, callingApp, cursors,
            searchType, useDefaultResult, isOldApi, m1Id,
            timeInfo, callerType, isExternalSupported,
            parentId, isOnline
        )

        // 把 userQueryIntent 放入 extend
        var llmRequestData__ = llmRequestData as? LLMRequestData
        // The caller-supplied "userQueryIntent" is copied into extend only when both it and the
        // request data exist.
        val queryIntent = bundle?.getString("userQueryIntent")
        if (queryIntent != null && llmRequestData__  != null) {
            llmRequestData__.extend?.put("userQueryIntent", queryIntent)
        }
        if (llmRequestData__ != null) {
            // extend's requestID is the work's own requestId, not the parameter.
            llmRequestData__.extend?.put("requestID", this.requestId)
        }
        RequestParameterManager.fillRequestParameters(callingApp, llmRequestData__?.extend, bundle)
        if (llmRequestData__ != null) {
            // queryPrefer is re-read from the bundle, with an empty string when absent.
            llmRequestData__.queryPrefer = bundle?.getString("preferScope") ?: ""
        }

        val id = llmRequestData__?.requestID
        // Duplicate settings chunks are removed before serialization so they are not sent twice.
        SettingsLLMDataDeduplicationUtil.removeDuplicateSettingsChunks(llmRequestData__)
        val llmRequestStr = GsonHelper.toJsonSerializeNulls(llmRequestData__)

        if (llmRequestData__ != null) {
            DmpLog.info(TAG, "[caller=$caller] AI search llm requestID = $id isNewApi=true")
        }
        var llmRequest: String? = llmRequestStr
        // With no request, the strategy runs on the cursors. Authorized non-empty docs give a
        // completed 1000060 default answer, and otherwise a completed -10 result is sent. Status
        // becomes IDLE in both cases.
        return if (llmRequestData__ == null || TextUtils.isEmpty(llmRequest)) {
            AIAskEvent.traceNoResultReason("noRequestGenerated", "no request generated")
            val postInputData = PostInputData(cursorList = cursors, queryParams = bundle, query2Terms = extraMap)
            val tryDefault = strategy.execute(postInputData)
            val docInfo = tryDefault?.docInfo
            val localDocInfo = docInfo?.authorizeDocInfo(callingApp)
            if (localDocInfo != null && localDocInfo.docInfo.isNotEmpty()) {
                resultCallback.onResult(1000060, AISearchHelper.buildPreferHint(preferScope, tryDefault!!.resourceTypes), localDocInfo.toJson().toString(), true, "use default data", requestId, null)
            } else {
                AIAskEvent.traceNoResultReason("llmNoResponse", "AI search llm request is null or empty")
                DmpLog.info(TAG, "[caller=$caller] AI search llm request is null or empty")
                resultCallback.onResult(-10, "", "", true, "No result recalled", requestId, null)
            }
            setStatus(AiSearchWork.AiWorkStatus.IDLE)
            null
        } else {
            // aiClient is assumed non-null when a request exists, and its model name is logged
            // with the sanitized request.
            val prefixLog = "[caller=$caller, aiClient=${aiClient!!.getModelName()}] llm request params:[${DmpLog.sanitize(llmRequest)}]"
            DmpLog.debug(TAG, prefixLog)
            TraceUtil.writeTraceFile("${this.requestId}-llm-request.txt", llmRequest!!)
            llmRequest
        }
    }

    /**
     * Calls the base release first. It then cancels in-flight searches, detaches the caller so
     * later results go nowhere, and drops the masking session.
     */
    override fun release() {
        super.release()
        scope.cancel()
        resultCallback.clear()
        DataMaskManager.getInstance().clearSession(requestId)
    }

    /**
     * Entry point. A stopped work returns at once, and an IDLE status finishes the work without
     * searching.
     */
    override fun doSearch() {
        if (isStopped) {
            DmpLog.info(TAG, "[caller=$caller] Work already cancelled, stop it")
            return
        }
        if (status == AiSearchWork.AiWorkStatus.IDLE) {
            DmpLog.debug(TAG, "[caller=$caller] Stop checkpoint to stop")
            finishWork()
            return
        }
        setStatus(AiSearchWork.AiWorkStatus.LOCAL_SEARCH)
        // filterResources must run before doSearch(query), because it sets resourceConfigs and
        // bypassStrategies, which that method reads.
        filterResources(bundle)
        FullIndexManager.ensureIndexed()
        notifyStatus(1000010, false)
        doSearch(queryText)
    }

    /**
     * Launches the whole pipeline on the scope and returns without waiting, so the stop check at
     * the end runs right after the launch.
     */
    fun doSearch(query: String, needDetail: Boolean = false) {
        DmpLog.debugMaybeMasked(TAG, "[caller=$caller] query: $query", false)
        val startTime = System.currentTimeMillis()
        lastQueryTime = startTime
        val ragInfos = ArrayList<AIAskEvent.RagInfo>()
        val queryType = bundle?.getString("queryType")
        // Detail is requested only when both the bundle flag (default true) and the parameter
        // (default false) are true. A call from doSearch() therefore always passes false.
        val needDetailResult = (bundle?.getBoolean("needDetail", true) ?: true) && needDetail
        scope.launch {
            // 本地资源检索（filterResources 过滤后的资源）
            for (entry in resourceConfigs) {
                searchDeferredResult(entry, query, needDetailResult)?.let { cursorHolder.cursors.add(it) }
            }
            // 旁路资源检索后发起 LLM 请求
            val cursors = ArrayList<Cursor>(cursorHolder.cursors)
            for (config in bypassStrategies) {
                withTimeoutOrNull(timeoutMs) { searchExternal(query, config) }?.let {
                    cursors.add(it)
                    cursorHolder.cursors.add(it)
                }
            }
            // 账单问句：账单二分类为是且召回了账单时走账单问答流程（同 AiAskWorkSearch 的账单分支）
            val billSearchContext = searchContexts.find { it.syntaxRequest?.index == "com.oplus.aimemory#billsDonate_Bills" }
            if (billSearchContext != null && QueryClassifyHelper(query, queryId ?: requestId, caller, bundle, aiClient).classifyBillQuery() == true) {
                val billFlowResult = BillQueryHandler(query, requestId, billSearchContext)
                    .buildBillFlowResult(true, cursors.filterIsInstance<AISearchSyncCursor>(), null)
                if (billFlowResult.isBillQuery) {
                    bundle?.putBoolean("isBillQAScene", true)
                    handleBillQuery(billFlowResult.requestJson ?: "", billFlowResult.billCursors.size, false)
                    return@launch
                }
            }
            val version = bundle?.getLong("AiAskVersionCode") ?: -1L
            // 数据选择：按资源配额填充各游标
            val dataSelector = DataSelector(this)
            dataSelector.prepare(cursors, AISearchHelper.getQueryTypeConfig(null))
            val selected = dataSelector.select()
            val requestJson = buildLlmRequest(query, preferScope, selected, requestId, false, needDetailResult, queryType, true)
            // A null request means buildLlmRequest already sent a fallback result.
            if (requestJson != null) {
                handleLlmRequest(requestJson, requestId, version)
            }
        }
        if (isStopped) {
            stopWork()
            DmpLog.debug(TAG, "[caller=$caller] Stop checkpoint to stop")
        }
    }

    /**
     * Identity is the hash code, so two works print differently even for the same query.
     */
    override fun toString(): String {
        return "AiAskWork$${this.hashCode()}"
    }

    /**
     * The delegate can be detached by release via clear, or replaced via setDelegate. After clear,
     * results are processed but reach no caller.
     */
    inner class ResultDelegateWrapper(private var delegate: ResultCallback?) : ResultCallback {
        fun clear() {
            delegate = null
        }

        fun setDelegate(newDelegate: ResultCallback?) {
            delegate = newDelegate
        }

        override fun onResult(
                errorCode: Int,
                content: String,
                docInfo: String,
                isCompleted: Boolean,
                errorMsg: String,
                queryId: String?,
                action: Intent?,
                extra: Bundle?
        ) {
            // Once the work is stopped, every result is dropped, including completed ones.
            if (isStopped) {
                DmpLog.info(TAG, "[caller=$caller] Already stopped, just return")
                return
            }

            DmpLog.info(TAG, "result rewrite ${resultProcessors.size}")

            // A null extra is replaced by a new bundle, so result-code application and decoration
            // always have a target.
            val finalExtra = extra ?: Bundle()
            applyResultCode(errorCode, finalExtra)
            decorateResult(finalExtra)

            // With handlers, the delegate receives the values read back from params after all
            // handlers have run.
            if (resultProcessors.isNotEmpty()) {
                val params = AiAskResultHandler.AiAskResultParams(
                        errorCode, content, docInfo, isCompleted, errorMsg, queryId, action, finalExtra
                )
                resultProcessors.forEach { it.handle(params) }
                delegate?.onResult(params.errorCode, params.content, params.docInfo,
                        params.isCompleted, params.errorMsg, params.queryId,
                        params.action, params.extra)
            } else {
                delegate?.onResult(errorCode, content, docInfo, isCompleted, errorMsg, queryId, action, finalExtra)
            }
            // A completed result finishes the work, unless the resource filter removed all
            // resources.
            if (isCompleted && !isFilteredOut()) {
                finishWork()
            }
        }
    }

    /**
     * Exposes the same wrapper instance as the resultCallback field.
     */
    fun getResultCallback(): ResultDelegateWrapper {
        return this.resultCallback
    }

    companion object {
        private const val TAG = "AiAskWork"
    }
}
