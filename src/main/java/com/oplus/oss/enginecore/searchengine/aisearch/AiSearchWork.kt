package com.oplus.oss.enginecore.searchengine.aisearch

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import com.google.gson.JsonArray
import com.oplus.oss.bussiness.framework.search.SearchIndexRegistry
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.AIClientCallback
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.strategy.PostInputData
import com.oplus.oss.common.ai.strategy.StrategyPipelineRunner
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.aisearch.generator.SearchRequestBuilder
import com.oplus.oss.provider.SearchProvider
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One AI search request. RequestCenter runs it (execute, then awaitCompletion, then cleanup); as
 * a plain instance it is the legacy global search: the filtered local resources are searched and
 * their cursors sent to the LLM, whose answer goes to the callback. AiAskWork, MixAiAskWork and
 * SniffingAiAskWork override the search steps.
 */
open class AiSearchWork(
    query: String,
    caller: String,
    bundle: Bundle?,
    callback: ResultCallback?,
    isRecontinue: Boolean = false
) {
    enum class AiWorkStatus { IDLE, LOCAL_SEARCH, AI_ASK }

    /** Forwards results to the callback it is bound to. */
    class ResultSink(private var target: ResultCallback?) : ResultCallback {
        fun bind(callback: ResultCallback?) {
            target = callback
        }

        override fun onResult(errorCode: Int, content: String, docInfo: String, isCompleted: Boolean,
                              errorMsg: String, queryId: String?, action: Intent?, extra: Bundle?) {
            target?.onResult(errorCode, content, docInfo, isCompleted, errorMsg, queryId, action, extra)
        }
    }

    /** Cursors of the local search, handed to the LLM request and the post processing. */
    class CursorHolder {
        val cursors: MutableList<Cursor> = CopyOnWriteArrayList()

        fun close() {
            cursors.forEach { runCatching { it.close() } }
            cursors.clear()
        }
    }

    @JvmField val query: String = query
    @JvmField val queryText: String = query
    @JvmField val caller: String = caller
    @JvmField val bundle: Bundle? = bundle
    @JvmField var callback: ResultCallback? = callback
    @JvmField val isRecontinue: Boolean = isRecontinue
    @JvmField val queryId: String? = bundle?.getString("queryId")
    @JvmField val requestId: String = queryId ?: UUID.randomUUID().toString()

    /** The package that asked, which DMPBinder puts into the params as "caller". */
    @JvmField val callingApp: String = bundle?.getString("caller") ?: caller

    @Volatile @JvmField var status: AiWorkStatus = AiWorkStatus.AI_ASK
    @Volatile var isStopped = false
    var aiClient: AiSearchService? = null
    val cursorHolder = CursorHolder()
    val strategy = StrategyPipelineRunner()
    val extraMap = HashMap<String, HashSet<String>>()
    val searchContexts: MutableList<SearchContext> = CopyOnWriteArrayList()
    val sharedSearchContexts get() = searchContexts
    var resourceConfigs: Map<String, AIResourceConfig> = emptyMap()
    val isFallbackAllowed: Boolean get() = bundle?.getBoolean("isFallbackAllowed", true) ?: true

    private val callbackRelay = ResultSink(callback)
    private val completion = CompletableDeferred<Unit>()
    private val workScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + AiSearchExceptionHandler(this))
    @Volatile private var running = false
    private var startTime = 0L

    fun caller(): String = caller
    fun getCaller(): String = caller
    fun getCallerPackage(): String = callingApp
    fun getQueryParams(): Bundle? = bundle
    fun getQueryId(): String = queryId ?: ""
    fun getAiSearchQueryText(): String = queryText
    fun getCallback(): ResultCallback? = callback
    fun setCallback(callback: ResultCallback?) {
        this.callback = callback
        callbackRelay.bind(callback)
    }
    fun getCallbackRelay(): ResultSink = callbackRelay
    fun getResultListener(): ResultCallback = callbackRelay
    fun getAiSearchIsCanceled(): AiWorkStatus = status
    fun setStatus(newStatus: AiWorkStatus) {
        status = newStatus
    }
    fun updateStatus(newStatus: AiWorkStatus) = setStatus(newStatus)
    fun frameIndex(): Int? = bundle?.getInt("requestFrame")
    fun setAbility(ability: AiSearchService) {
        aiClient = ability
    }
    fun isRunning(): Boolean = running && !completion.isCompleted
    fun isFilteredOut(): Boolean = resourceConfigs.isEmpty()
    fun isPackageAllowed(pkg: String): Boolean = AppAccessManager.isVisible(pkg)

    /** Started by RequestCenter on the caller's queue; a work completed before its turn does not run. */
    fun execute() {
        if (completion.isCompleted) return
        running = true
        startTime = System.currentTimeMillis()
        doSearch()
    }

    /** Returns when the work is complete, or stops it once the LLM timed out. */
    suspend fun awaitCompletion() {
        while (!completion.isCompleted) {
            withTimeoutOrNull(CHECK_INTERVAL_MS) { completion.await() }
            if (!completion.isCompleted && !checkLlmTimeout()) {
                stopWork()
            }
        }
    }

    fun markComplete() {
        completion.complete(Unit)
    }

    fun finishWork() {
        setStatus(AiWorkStatus.IDLE)
        markComplete()
    }

    fun stopWork() {
        isStopped = true
        finishWork()
    }

    fun notifyStop() = stopWork()

    /** A newer request of the same caller replaces this running one. */
    fun stop() {
        isStopped = true
        aiClient?.clearResource(requestId)
        stopWork()
    }

    fun close() = cleanup()

    fun cleanup() {
        release()
        workScope.cancel()
    }

    open fun release() {
        cursorHolder.close()
    }

    fun notifyStatus(code: Int, completed: Boolean, msg: String? = null, content: String? = null) {
        callbackRelay.onResult(code, content ?: "", "", completed, msg ?: "", requestId)
    }

    fun applyResultCode(code: Int, extra: Bundle) {
        extra.putInt("errorCode", code)
    }

    fun decorateResult(extra: Bundle) {
        extra.putString("queryId", requestId)
    }

    open fun doSearch() {
        checkpoint()
    }

    open fun checkpoint() {
        if (status == AiWorkStatus.IDLE) {
            notifyStop()
            return
        }
        setStatus(AiWorkStatus.LOCAL_SEARCH)
        filterQueryParams(bundle)
        workScope.launch {
            resourceConfigs.keys.forEach { name ->
                search(name, queryId, queryText, false)?.let { cursorHolder.cursors.add(it) }
            }
            if (isStopped) return@launch
            setStatus(AiWorkStatus.AI_ASK)
            val request = buildLlmRequest(queryText, bundle?.getString("preferScope"), cursorHolder.cursors,
                requestId, true, false, null, false)
            if (request == null) {
                notifyStatus(-10, true, "No result recalled")
                finishWork()
            } else {
                handleLlmRequest(request, requestId, bundle?.getLong("AiAskVersionCode") ?: -1L)
            }
        }
    }

    open fun filterQueryParams(queryParams: Bundle?) {
        filterResources(queryParams)
    }

    /** Keeps the configured AI search resources the caller may see and has switched on. */
    open fun filterResources(bundleCaller: Bundle?) {
        resourceConfigs = RUSManager.getInstance().rusConfig.aiSearchConfig.aiSearchResource.filterValues {
            val pkg = it.`package` ?: ""
            (isPackageAllowed(pkg) || AppAccessManager.isPackageMatching(pkg, callingApp)) &&
                AppAccessManager.readFilterFlag(it.filterKey, bundleCaller)
        }
    }

    /** Searches one local resource; the SearchContext of the search is kept. */
    fun search(resourceName: String, queryId: String?, queryValue: String, needDetail: Boolean): Cursor? {
        if (ConfigManager.getInstance().getResourceId(resourceName) == -1) return null
        return try {
            val cursor = SearchProvider.doSearch(callingApp, SearchIndexRegistry.getInstance().getByResource(resourceName),
                SearchRequestBuilder.buildRequest(resourceName, queryValue, needDetail, bundle))
            SearchContextHolder.getContext()?.let { searchContexts.add(it) }
            cursor
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "[caller=$caller] search $resourceName ($queryId) failed", e)
            null
        }
    }

    open fun buildLlmRequest(query: String, prefer: String?, cursors: List<Cursor>, requestId: String, isOldApi: Boolean,
                             useDefaultResult: Boolean, m1Id: String?, isOnline: Boolean): String? {
        val request = AISearchHelper.buildLlmRequest(requestId, query, prefer, callingApp, cursors, "aisearch",
            useDefaultResult, isOldApi, m1Id, null, null, false, null, isOnline) ?: return null
        return GsonHelper.toJson(request)
    }

    open fun handleLlmRequest(requestJson: String, requestId: String, maxVersion: Long) {
        val client = aiClient
        if (client == null) {
            notifyStatus(-10, true, "AI client unavailable")
            finishWork()
            return
        }
        client.search(requestId, requestJson, LlmCallback(), true)
    }

    /** True while the LLM is still within its time. */
    open fun checkLlmTimeout(): Boolean = System.currentTimeMillis() - startTime < LLM_TIMEOUT_MS

    private inner class LlmCallback : AIClientCallback {
        override fun onResult(status: Int, content: String?, resources: List<String>, docIds: List<String>,
                               chunkIDs: List<String>, keywords: List<String>, scorePredictorSelected: Boolean,
                               errorMsg: String, intent: String?, probeResult: List<String>?, queryIntent: String?,
                               cloudData: Map<String, JsonArray>?, useLongMemory: Boolean?) {
            if (isStopped) return
            val completed = status != 1
            val docInfo = if (completed) strategy.execute(PostInputData(resources, docIds, chunkIDs,
                cursorList = cursorHolder.cursors, keywords = keywords, queryParams = bundle,
                query2Terms = extraMap, cloudData = cloudData, caller = callingApp))?.docInfo else null
            callbackRelay.onResult(status, content ?: "", docInfo?.let { GsonHelper.toJson(it) } ?: "", completed,
                errorMsg, requestId)
            if (completed) finishWork()
        }
    }

    override fun toString(): String = "AiSearchWork$${hashCode()}"

    companion object {
        private const val TAG = "AiSearchWork"
        private const val CHECK_INTERVAL_MS = 1000L
        private const val LLM_TIMEOUT_MS = 60_000L
    }
}
