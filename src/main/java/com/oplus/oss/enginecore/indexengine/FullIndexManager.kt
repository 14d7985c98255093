package com.oplus.oss.enginecore.indexengine

import android.os.Bundle
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.bussiness.framework.Dispatcher
import com.oplus.oss.common.ai.util.AiSearchNotificationUtil
import com.oplus.oss.common.ai.util.IndexNotificationHelper
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.rus.RUSManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Drives a full index run started by the user: dispatches the "fullUpdate" method for every AI
 * search resource, counts the indexed items against the totals the works report, posts the
 * progress, finished and failed notifications (id 100) and answers the starter's callback.
 * Calls for other methods, or while no run is going, are ignored.
 */
object FullIndexManager {
    private const val TAG = "FullIndexManager"
    private const val METHOD = "fullUpdate"

    enum class IndexStatus { IDLE, INDEXING, FINISHED, FAILED, CANCEL }

    enum class IndexFailType { FAIL_LOW_STORAGE_SPACE, FAIL_LOW_BATTERY, FAIL_TEMPERATURE_TOO_HIGH, FAIL_OTHER }

    private class ResourceProgress(var total: Int = 0, var complete: Int = 0, var finished: Boolean = false)

    @Volatile
    private var status = IndexStatus.IDLE
    @Volatile
    private var needUpdate = false
    private var callback: IApiCallback? = null
    private var failType: IndexFailType? = null
    private var lastProgress = -1
    private val progresses = ConcurrentHashMap<String, ResourceProgress>()

    @JvmStatic
    fun getIndexStatus(): IndexStatus = status

    /** Marks whether a full index is still owed, e.g. when a start was refused for low battery. */
    @JvmStatic
    fun updateFullIndex(need: Boolean) {
        needUpdate = need
    }

    /** Starts the owed full index, if any, before a search. */
    @JvmStatic
    fun ensureIndexed() {
        if (needUpdate && status != IndexStatus.INDEXING) {
            startFullIndex(null)
        }
    }

    @JvmStatic
    fun startFullIndex(cb: IApiCallback?) {
        val resources = RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchResource.keys.toList()
        synchronized(this) {
            if (status == IndexStatus.INDEXING) {
                if (cb != null) callback = cb
                return
            }
            callback = cb
            needUpdate = false
            failType = null
            lastProgress = -1
            progresses.clear()
            resources.forEach { progresses[it] = ResourceProgress() }
            status = if (resources.isEmpty()) IndexStatus.FINISHED else IndexStatus.INDEXING
        }
        DmpLog.info(TAG, "startFullIndex, resources:$resources")
        if (resources.isEmpty()) {
            notifyResult(0, "no resource")
            return
        }
        IndexNotificationHelper.showIndexStarted(ContextUtils.getContext())
        resources.forEach { Dispatcher.getInstance().dispatchWork(METHOD, it, Bundle()) }
    }

    @JvmStatic
    fun retryIndex(cb: IApiCallback?) {
        startFullIndex(cb ?: callback)
    }

    /** The running works see [IndexStatus.CANCEL] through [getIndexStatus] and stop. */
    @JvmStatic
    fun cancelIndex() {
        synchronized(this) {
            if (status != IndexStatus.INDEXING) return
            status = IndexStatus.CANCEL
        }
        DmpLog.info(TAG, "cancelIndex")
        AiSearchNotificationUtil.cancelIndexNotification()
        notifyResult(-1, "cancel")
    }

    @JvmStatic
    fun onCreateRejected(method: String, resource: String, result: Int) {
        if (method == METHOD) finishResource(resource, IndexFailType.FAIL_OTHER)
    }

    @JvmStatic
    fun setIndexState(method: String, resource: String, state: Int) {
        if (method == METHOD) finishResource(resource, failTypeOf(state))
    }

    @JvmStatic
    fun updateStatus(method: String, resource: String, state: Int) {
        setIndexState(method, resource, state)
    }

    @JvmStatic
    fun setTotalCount(method: String, resource: String, count: Int) {
        if (method != METHOD) return
        progresses[resource]?.let { synchronized(it) { it.total += count } }
        postProgress()
    }

    /** Keyword part of a resource: a record indexed, or the part done. */
    @JvmStatic
    fun updateFullIndexProgress(resource: String, completed: Int, isCompleted: Boolean) {
        val info = progresses[resource] ?: return
        synchronized(info) {
            info.complete = if (isCompleted) info.total else minOf(info.total, info.complete + completed)
        }
        postProgress()
    }

    @JvmStatic
    fun updateProgress(resource: String, completed: Int, isCompleted: Boolean) {
        updateFullIndexProgress(resource, completed, isCompleted)
    }

    /** Vector part of a resource, the last step of its run: when done, the resource is finished. */
    @JvmStatic
    fun updateProgress(method: String, resource: String, completed: Int, isCompleted: Boolean) {
        if (method != METHOD) return
        updateFullIndexProgress(resource, completed, isCompleted)
        if (isCompleted) finishResource(resource, null)
    }

    @JvmStatic
    fun onRecordsIndexed(method: String, resource: String, count: Int) {
        updateProgress(method, resource, count, false)
    }

    private fun failTypeOf(state: Int): IndexFailType = when (state) {
        1 -> IndexFailType.FAIL_LOW_STORAGE_SPACE
        2, 7 -> IndexFailType.FAIL_LOW_BATTERY
        3 -> IndexFailType.FAIL_TEMPERATURE_TOO_HIGH
        else -> IndexFailType.FAIL_OTHER
    }

    private fun postProgress() {
        if (status != IndexStatus.INDEXING) return
        var total = 0
        var complete = 0
        progresses.values.forEach { total += it.total; complete += it.complete }
        val progress = if (total == 0) 0 else complete * 100 / total
        if (progress != lastProgress) {
            lastProgress = progress
            IndexNotificationHelper.showIndexProgress(ContextUtils.getContext(), progress)
        }
    }

    private fun finishResource(resource: String, fail: IndexFailType?) {
        val failed: IndexFailType?
        synchronized(this) {
            val info = progresses[resource]
            if (status != IndexStatus.INDEXING || info == null || info.finished) return
            info.finished = true
            if (failType == null) failType = fail
            DmpLog.info(TAG, "finish $resource, fail:$fail")
            if (progresses.values.any { !it.finished }) return
            failed = failType
            status = if (failed == null) IndexStatus.FINISHED else IndexStatus.FAILED
        }
        val context = ContextUtils.getContext()
        if (failed == null) {
            IndexNotificationHelper.showIndexFinished(context)
            notifyResult(0, "success")
        } else {
            IndexNotificationHelper.showIndexFailed(context, failed)
            notifyResult(-1, failed.name)
        }
    }

    private fun notifyResult(code: Int, message: String) {
        val cb = callback
        callback = null
        try {
            cb?.onResult(code, message, null)
        } catch (e: Exception) {
            DmpLog.error(TAG, "notifyResult failed:" + e.message)
        }
    }
}
