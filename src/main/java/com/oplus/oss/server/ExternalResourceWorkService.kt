/*
 * Sends named work to Dispatcher for a resource, either at once through dispatchWork or debounced
 * through requestWork. requestWork keeps only the latest request and a single delayed coroutine
 * per resource. Each new request cancels the old job and restarts the 10-second wait. When the
 * wait ends, executeDebouncedWork runs completeIndex, then doTextTransform, then textReview if
 * there are document IDs. Scheduling and execution hold the same lock, so a new request cannot
 * replace the pending one during a dispatch.
 */
package com.oplus.oss.server

import android.os.Bundle
import com.oplus.oss.bussiness.framework.Dispatcher
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * 外部资源工作服务对象，提供处理外部资源的工作分发功能，主要采用防抖策略
 */
object ExternalResourceWorkService {

    private const val TAG = "ExternalResourceWorkService"

    /**
     * 待处理请求Map，记录每个resource最新的请求
     */
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()

    /**
     * 保存待执行Job的map，记录每个resource的防抖Job
     */
    private val pendingJobs = ConcurrentHashMap<String, Job>()

    /**
     * 锁对象
     */
    private val lock = Any()

    /**
     * 待处理请求数据类，保存请求的两个输入参数
     */
    data class PendingRequest(
        val request: Bundle,
        val docIds: Set<Int>,
    )

    /**
     * 分发工作到不同方法处理，适用于非防抖场景
     * @param resourceId 资源ID
     * @param method 工作方法名
     * @param params 参数Bundle
     */
    @JvmStatic
    fun dispatchWork(resourceId: String, method: String, params: Bundle = Bundle()) {
        val configManager = ConfigManager.getInstance()
        val configResourceId = configManager.getResourceId(resourceId)
        // A method is skipped only when a work config exists and has no event for it. With no work
        // config at all, the work is still dispatched.
        if (configManager.getWorkConfig(resourceId) != null &&
            configManager.getWorkConfig(resourceId).getEvent(method) == null
        ) {
            DmpLog.info(TAG, "resource:$resourceId doesn't have $method work config")
            return
        }
        DmpLog.info(TAG, "ConfigManager resource:$resourceId, id3:$configResourceId method=$method")
        Dispatcher.getInstance().dispatchWork(method, resourceId, params)
    }

    /**
     * 添加工作处理请求，适用于防抖场景
     * 每次请求会取消该resource之前的等待，10秒内无新请求则执行与该resource关联的工作
     * @param request 请求参数
     * @param docIds 文档ID集合
     */
    @JvmStatic
    fun requestWork(request: Bundle, docIds: Set<Int>) {
        // Requests without a "resource" string are dropped silently.
        val resourceId = getResource(request) ?: return
        // 添加到请求集合
        synchronized(lock) {
            // 取消该resourceId已有的pending job（如果存在）
            pendingJobs[resourceId]?.cancel()

            // 更新或添加请求到pending中
            pendingRequests[resourceId] = PendingRequest(request, docIds)

            // 创建新的pending job
            val job = CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Requests at 0 s and 4 s leave one job that fires at 14 s with the second
                    // request's Bundle and docIds. The first request's docIds are replaced, not
                    // merged.
                    delay(10000) // 等待10秒
                    executeDebouncedWork(resourceId)
                } catch (e: Exception) {
                    // kotlinx's CancellationException is this java.util.concurrent class, so a job
                    // cancelled during its delay is told apart from a real failure. Both are
                    // logged and swallowed.
                    if (e is CancellationException) {
                        DmpLog.debug(TAG,"resource :$resourceId job was canceled because new request is common in")
                    } else {
                        DmpLog.info(TAG, "resource :$resourceId debounced work failed: $e")
                    }
                }
            }

            pendingJobs[resourceId] = job

            DmpLog.debug(TAG, "Debounced work request for resource: $resourceId, will execute in 10000ms")
        }
    }

    /**
     * 执行防抖处理后的工作
     * @param resourceId 资源ID
     */
    private fun executeDebouncedWork(resourceId: String) {
        synchronized(lock) {
            // Returns without dispatching if no request is recorded for the resource.
            val pendingRequest = pendingRequests[resourceId] ?: return

            DmpLog.debug(TAG, "Executing debounced work for resource: $resourceId")

            // Each call passes through dispatchWork's config check, so a resource whose config
            // lacks one of these methods just skips it.
            dispatchWork(resourceId, "completeIndex")
            dispatchWork(resourceId, "doTextTransform")

            // 执行审核工作
            if (pendingRequest.docIds.isNotEmpty()) { // 如果这个pending中的docIds非空
                // 通知审核
                val bundle = Bundle().apply {
                    // docIds {3, 7} become the string list ["3", "7"] under the key "docIds".
                    putStringArrayList("docIds", pendingRequest.docIds.map { it.toString() }.toCollection(ArrayList()))
                }
                dispatchWork(resourceId, "textReview", bundle)
            }
        }
    }

    @JvmStatic
    fun getResource(arg: Bundle): String? {
        return arg.getString("resource")
    }
}
