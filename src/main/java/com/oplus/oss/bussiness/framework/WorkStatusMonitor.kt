package com.oplus.oss.bussiness.framework

import com.oplus.oss.common.utils.DmpLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the works of a create-index run (the valid AI-search resources set by the foreground
 * dispatch): ADD when the dispatcher creates a work, RUNNING when the worker starts, SUCCESS or a
 * FAIL_* state when it ends. Listeners get every change; the create-index flow asks whether all
 * tracked works are finished. Not the same as [DmpWorkStateMonitor], the global idle notifier.
 */
object WorkStatusMonitor {
    private const val TAG = "WorkStatusMonitor"

    enum class WorkStatus { ADD, RUNNING, SUCCESS, FAIL_OTHER, FAIL_LOW_BATTERY, FAIL_TEMPERATURE_TOO_HIGH }

    interface WorkStatusListener {
        fun onWorkStateChange(resource: String, workName: String, status: WorkStatus)
    }

    interface WorkStateListener : WorkStatusListener

    /** resource -> (work -> status) */
    private val statuses = ConcurrentHashMap<String, ConcurrentHashMap<String, WorkStatus>>()
    private val validResources: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val listeners = ConcurrentHashMap<String, WorkStatusListener>()

    @Volatile
    private var foregroundOngoing = false

    @Volatile
    @JvmStatic
    var isIndexWorkRunning = false

    @JvmStatic
    fun setValidResources(resources: List<String>) {
        validResources.clear()
        validResources.addAll(resources)
        statuses.keys.retainAll(validResources)
        isIndexWorkRunning = true
        report("setValidResources")
    }

    /** Resets the statuses of the previous run before a new foreground create-index run. */
    @JvmStatic
    fun foregroundPreWork() {
        statuses.clear()
        isIndexWorkRunning = true
    }

    @JvmStatic
    fun setForegroundOngoing(ongoing: Boolean) {
        foregroundOngoing = ongoing
    }

    @JvmStatic
    fun onCreateIndexRequested() {
        report("createIndexRequested")
    }

    @JvmStatic
    fun addWorkStatusListener(type: String, listener: WorkStatusListener) {
        listeners[type] = listener
    }

    @JvmStatic
    fun addListener(type: String, listener: WorkStatusListener) = addWorkStatusListener(type, listener)

    @JvmStatic
    fun removeWorkStatusListener(type: String) {
        listeners.remove(type)
    }

    /** ADD starts tracking a work of a valid resource; later states only update tracked works. */
    @JvmStatic
    fun updateWorkStatus(resource: String?, work: String?, status: WorkStatus) {
        if (resource == null || work == null || !validResources.contains(resource)) {
            return
        }
        if (status == WorkStatus.ADD) {
            statuses.getOrPut(resource) { ConcurrentHashMap() }[work] = status
        } else {
            val works = statuses[resource] ?: return
            if (!works.containsKey(work)) {
                return
            }
            works[work] = status
        }
        notifyListeners(resource, work, status)
    }

    @JvmStatic
    fun updateStatus(resource: String?, work: String?, status: WorkStatus) =
        updateWorkStatus(resource, work, status)

    /** Records a status found by a create/batch check, tracked or not yet. */
    @JvmStatic
    fun recordWorkStatus(resource: String?, work: String?, status: WorkStatus) {
        if (resource == null || work == null || !validResources.contains(resource)) {
            return
        }
        statuses.getOrPut(resource) { ConcurrentHashMap() }[work] = status
        notifyListeners(resource, work, status)
    }

    /** A rejected work will not run: temperature (11) and battery (12) are failures, others drop it. */
    @JvmStatic
    fun recordCreateResult(resource: String?, work: String?, code: Int) {
        when (code) {
            0 -> return
            11 -> recordWorkStatus(resource, work, WorkStatus.FAIL_TEMPERATURE_TOO_HIGH)
            12 -> recordWorkStatus(resource, work, WorkStatus.FAIL_LOW_BATTERY)
            else -> clearWorkStatus(resource, work)
        }
    }

    @JvmStatic
    fun clearWorkStatus(resource: String?, work: String?) {
        if (resource == null || work == null) {
            return
        }
        statuses[resource]?.remove(work)
    }

    @JvmStatic
    fun removeResource(resource: String) {
        statuses.remove(resource)
        validResources.remove(resource)
    }

    @JvmStatic
    fun isAllWorkFinished(): Boolean = statuses.values.all { works ->
        works.values.none { it == WorkStatus.ADD || it == WorkStatus.RUNNING }
    }

    @JvmStatic
    fun isWorkCompleted(): Boolean = isAllWorkFinished()

    /** True when a create-index run tracked works and all of them ended. */
    @JvmStatic
    fun isIndexFinished(): Boolean = statuses.values.any { it.isNotEmpty() } && isAllWorkFinished()

    @JvmStatic
    fun hasRunningTask(): Boolean = !isAllWorkFinished()

    @JvmStatic
    fun isWorking(): Boolean = isIndexWorkRunning && hasRunningTask()

    @JvmStatic
    fun isMonitoring(): Boolean = foregroundOngoing || isIndexWorkRunning

    @JvmStatic
    fun report(reason: String) {
        DmpLog.info(
            TAG, "$reason: running=$isIndexWorkRunning, foreground=$foregroundOngoing, " +
                    "valid=$validResources, statuses=$statuses"
        )
    }

    private fun notifyListeners(resource: String, work: String, status: WorkStatus) {
        DmpLog.debug(TAG, "$resource/$work -> $status")
        // Copied first: a listener may remove itself while being notified.
        listeners.values.toList().forEach { it.onWorkStateChange(resource, work, status) }
    }
}
