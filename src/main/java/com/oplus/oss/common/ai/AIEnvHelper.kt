/*
 * Wraps the AIUnit toolkit calls for the "ai_full_search" scene and the "full_search_llm" detect,
 * turning its callback-based configuration update APIs into suspend functions that resume with a
 * status code. Detect info for a plugin is cached as JSON in DmpSettings under "detectData_" plus
 * the detect name. getDetectDataOrNull returns that cached copy at once and refreshes it in the
 * background; with no cached copy, it fetches on a worker thread under a timeout. The scene and
 * support checks query the toolkit on every call, and this object keeps no state of its own.
 */
package com.oplus.oss.common.ai

import com.oplus.aiunit.core.data.DownloadType
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object AIEnvHelper {

    private const val TAG = "AIEnvHelper"

    /**
     * Suspends until the toolkit reports a result. With useAiToolkit true, it resumes with the
     * onError code or the onSwitch status, while onUI only logs. A false return from
     * checkConfigurationUpdate resumes with 1 at once. With useAiToolkit false, the result comes
     * from requestUpdate instead.
     */
    suspend fun checkAIConfigUpdate(useAiToolkit: Boolean): Int {
        return if (useAiToolkit) {
            suspendCancellableCoroutine<Int> { continuation ->
                val checkUpdateResult = com.oplus.aiunit.toolkits.AiToolkit.checkConfigurationUpdate(
                    ContextUtils.getContext(),
                    true,
                    object : com.oplus.aiunit.toolkits.callback.StatusCallback {

                        override fun onError(code: Int) {
                            DmpLog.error(TAG, "AI Unit checkAi Config error $code")
                            // Resuming an already resumed continuation throws
                            // IllegalStateException, so a repeated or late callback is logged here
                            // instead of propagating into the toolkit's callback thread.
                            try {
                                continuation.resume(code)
                            } catch (e: IllegalStateException) {
                                DmpLog.errorWithThrowable(TAG, "multi call AISettings.checkUpdate", e)
                            }
                        }

                        override fun onSwitch(status: Int) {
                            DmpLog.info(TAG, "AI Unit checkAi Config finish $status")
                            try {
                                continuation.resume(status)
                            } catch (e: IllegalStateException) {
                                DmpLog.errorWithThrowable(TAG, "multi call AISettings.checkUpdate", e)
                            }
                        }

                        override fun onUI(status: Int) {
                            DmpLog.info(TAG, "AI Unit checkAi Config UI status $status")
                        }
                    }
                )
                // Resuming with 1 when the request is not accepted keeps the caller from waiting
                // on a callback.
                if (!checkUpdateResult) {
                    continuation.resume(1)
                }
            }
        } else {
            requestUpdate()
        }
    }

    /**
     *  判断场景是否有更新
     */
    fun isSceneUpdateAvailable(): Boolean {
        val context = ContextUtils.getContext()
        val scene = com.oplus.aiunit.toolkits.AiToolkit.getSceneData(context, "ai_full_search")
        // A null scene gives false; otherwise only the DOWNLOAD_NEW download type counts as an
        // update.
        val result = scene != null && DownloadType.DOWNLOAD_NEW == scene.getDownloadType()
        DmpLog.debug(TAG, "sceneName=ai_full_search, checkUpdate=$result")
        return result
    }

    /**
     * Runs block on the IO dispatcher and waits at most timeoutMs for its value. On timeout the
     * async child is cancelled and the TimeoutCancellationException is rethrown, so the caller
     * must handle it.
     */
    suspend fun <T> executeWithTimeout(timeoutMs: Long, block: () -> T?): T? {
        return coroutineScope {
            val deferred = async(Dispatchers.IO) {
                block()
            }
            try {
                withTimeout(timeoutMs) {
                    deferred.await()
                }
            } catch (e: TimeoutCancellationException) {
                deferred.cancel()
                throw e
            }
        }
    }

    /**
     * Runs block on CompletableFuture's default async executor, not a coroutine dispatcher.
     * Exceptions from block are logged and become null, so the future normally completes with a
     * value. Only withTimeout produces an exception here.
     */
    private suspend fun <T> getAIConfigWithTimeout(timeout: Long, block: () -> T): T? {
        return coroutineScope {
            withTimeout(timeout) {
                val future = CompletableFuture.supplyAsync {
                    try {
                        block()
                    } catch (e: Exception) {
                        DmpLog.errorWithThrowable(TAG, "block fun Error", e)
                        null
                    }
                }
                // Bridges the future into the coroutine: whenComplete resumes the continuation,
                // and a timeout or other cancellation cancels the future through
                // invokeOnCancellation.
                suspendCancellableCoroutine<T?> { continuation ->
                    future.whenComplete { value: T?, throwable: Throwable? ->
                        if (throwable != null) {
                            continuation.resumeWithException(throwable)
                        } else {
                            // This resume overload takes an onCancellation handler, so a value
                            // that arrives after cancellation is dropped instead of throwing.
                            continuation.resume(value) {}
                        }
                    }
                    continuation.invokeOnCancellation {
                        future.cancel(true)
                    }
                }
            }
        }
    }

    private fun fetchPluginData(detectName: String): com.oplus.aiunit.core.data.DetectInfo {
        val result = com.oplus.aiunit.toolkits.AiToolkit.getDetectInfo(ContextUtils.getContext(), detectName)
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "$detectName plugin state is ${result.state}")
        }
        // With state 906 or 6 the cache entry is removed, so the next getDetectDataOrNull call
        // takes the synchronous path again. Any other state is stored as JSON for later reads.
        if (result.state == 906 || result.state == 6) {
            DmpSettings.remove("detectData_$detectName")
        } else {
            DmpSettings.setString("detectData_$detectName", GsonHelper.toJson(result))
        }
        return result
    }

    /**
     * Blocks the calling thread through runBlocking. time is the timeout in milliseconds, used
     * only when nothing is cached. For example, with a cached entry the call returns immediately.
     * Without one, it waits up to time for fetchPluginData and then returns the result, or null on
     * timeout or failure.
     */
    fun getDetectDataOrNull(time: Long, detectName: String): com.oplus.aiunit.core.data.DetectInfo? {
        return runBlocking {
            val detectRes = DmpSettings.getString("detectData_$detectName", null)?.let {
                GsonHelper.fromJson(it, com.oplus.aiunit.core.data.DetectInfo::class.java)
            }
            if (detectRes != null) {
                // 先返回缓存，后台刷新插件数据
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        fetchPluginData(detectName)
                    } catch (e: Throwable) {
                        // nop
                    }
                }
                DmpLog.debug(TAG, "AIUnit get embedding plugin for cache")
                detectRes
            } else {
                try {
                    getAIConfigWithTimeout(time) { fetchPluginData(detectName) }
                } catch (e: TimeoutCancellationException) {
                    DmpLog.reportWithThrowable(TAG, "AIUnit get embedding plugin time out", e)
                    null
                } catch (e: Exception) {
                    DmpLog.errorWithThrowable(TAG, "AIUnit get embedding plugin error", e)
                    null
                }
            }
        }
    }

    fun getLlmStatus(): Int {
        return com.oplus.aiunit.toolkits.AiToolkit.getDetectState(ContextUtils.getContext(), "full_search_llm")
    }

    fun isDetectSupported(): Boolean {
        val detectSupported = com.oplus.aiunit.toolkits.AiToolkit.isDetectSupported(ContextUtils.getContext(), "full_search_llm")
        DmpLog.info(TAG, "isDetectSupported detectSupported = $detectSupported")
        return detectSupported
    }

    /**
     * AI 搜索场景数据是否已下载
     */
    fun isSceneDownloaded(): Boolean {
        // The result is simply the negation of the scene's isDownloading flag, with no separate
        // check of stored data.
        return !com.oplus.aiunit.download.api.DownloadApi.isDownloading("ai_full_search")
    }

    /**
     * 判断是否需要触发 AI 配置更新
     */
    fun isNeedUpdateAIConfig(): Boolean {
        val lastUpdateTime = com.oplus.aiunit.toolkits.AiToolkit.getConfigurationUpdateTime(ContextUtils.getContext())
        // An update time of -1 forces true whatever AiConfigStatus.needsUpdate returns.
        val isNeedUpdate = lastUpdateTime == -1L || AiConfigStatus.needsUpdate()
        DmpLog.info(TAG, "lastTs=$lastUpdateTime, isNeedUpdateAIConfig=$isNeedUpdate")
        return isNeedUpdate
    }

    /**
     * 判断 AI 搜索场景是否满足准入
     */
    fun isSceneSupported(): Boolean {
        val context = ContextUtils.getContext()
        val scene = com.oplus.aiunit.toolkits.AiToolkit.getSceneData(context, "ai_full_search")
        // All three must hold: AIUnit supported globally, downloads allowed, and the scene's
        // getSupport() equal to 1. Details are logged only when the check fails.
        return if (scene != null) {
            val globalSupported = com.oplus.aiunit.toolkits.AiToolkit.isAiUnitSupported(context)
            val downloadAllowed = com.oplus.aiunit.download.api.DownloadApi.isDownloadAllowed(context)
            val sceneSupported = scene.getSupport() == 1
            val result = globalSupported && downloadAllowed && sceneSupported
            if (!result) {
                DmpLog.info(TAG, "support check: sceneName=ai_full_search, global=$globalSupported, download=$downloadAllowed, scene=$sceneSupported => support=$result")
            }
            result
        } else {
            DmpLog.info(TAG, "sceneName=ai_full_search, scene=null => support=false")
            false
        }
    }

    /**
     * 判断是否需要下载 AI 搜索场景所需数据
     */
    fun isSceneDownloadNeeded(): Boolean {
        val sceneData = com.oplus.aiunit.toolkits.AiToolkit.getSceneData(ContextUtils.getContext(), "ai_full_search")
        val isLostRedownload = sceneData != null && DownloadType.DOWNLOAD_LOST == sceneData.getDownloadType()
        // Any one condition requires a download: update time -1, scene model not ready, or
        // download type DOWNLOAD_LOST. A null scene only rules out the last condition.
        val needsDownload =
            (-1L == com.oplus.aiunit.toolkits.AiToolkit.getConfigurationUpdateTime(ContextUtils.getContext())) || !com.oplus.aiunit.toolkits.AiToolkit.isSceneModelReady(ContextUtils.getContext()) || isLostRedownload
        DmpLog.debug(TAG, "sceneName=ai_full_search, needDownload=$needsDownload")
        return needsDownload
    }

    /**
     * The callback's resultCode becomes the return value. The != true test treats a false or null
     * return from requestConfigurationUpdate alike and resumes with 1.
     */
    private suspend fun requestUpdate(): Int {
        val aiConfigResult = suspendCancellableCoroutine<Int> { continuation ->
            if (com.oplus.aiunit.toolkits.AiToolkit.requestConfigurationUpdate(ContextUtils.getContext(), object : com.oplus.aiunit.toolkits.callback.ResultCallback {

                    override fun onResult(resultCode: Int) {
                        try {
                            continuation.resume(resultCode)
                        } catch (e: IllegalStateException) {
                            DmpLog.errorWithThrowable(TAG, "multi recall AISettings.requestConfigurationUpdate", e)
                        }
                    }
                }) != true)
                continuation.resume(1)
        }
        DmpLog.info(TAG, "request Ai Config suspend: [$aiConfigResult]")
        return aiConfigResult
    }

    /**
     * Passes the callback, which may be null, for the "full_search_llm" detect and returns the
     * toolkit's Boolean unchanged.
     */
    fun registerLlmCallback(callback: com.oplus.aiunit.toolkits.callback.OutcomeCallback?): Boolean {
        return com.oplus.aiunit.toolkits.AiToolkit.registerAuthCallback(ContextUtils.getContext(), "full_search_llm", callback)
    }

    /**
     * 向 AIUnit 注册状态回调
     */
    fun registerStatusCallback(statusCallback: com.oplus.aiunit.toolkits.callback.StatusCallback?): Boolean {
        // Forwards the callback, which may be null, to the toolkit and returns its registration
        // result as is.
        return com.oplus.aiunit.toolkits.AiToolkit.registerStatusCallback(ContextUtils.getContext(), statusCallback)
    }
}
