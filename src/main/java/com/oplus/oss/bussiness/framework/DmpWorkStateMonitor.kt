/*
 * Tracks whether tracked background work and resource references are all idle, and broadcasts
 * state events to the personalization provider's events URI. observeWork subscribes to WorkManager
 * for each configured resource's unique work; onWorkInfoChanged records the work state, and
 * acquireResource and releaseResource keep per-resource counts. The state counts as idle only when
 * the work is idle and every count is zero or below. Going busy sends DMP_INDEX at once, while
 * idle is announced by a debounced 10-second main-thread task that rechecks under the object lock
 * before sending DMP_IDLE.
 */
package com.oplus.oss.bussiness.framework

import android.os.Handler
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.oplus.oss.common.eventtrack.flushIfPending
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.provider.InnerProviderProxy
import com.oplus.oss.provider.WorkEvent

/**
 * DMP 工作状态监控器
 *
 * 监控 WorkManager 中特定任务的状态变化：
 * - 空闲时：延迟检查后通知所有观察者处于空闲状态
 * - 否则：通知正在索引
 *
 */
object DmpWorkStateMonitor {
    // DMP 各资源 ID 的引用计数（正数表示正在使用）
    private val refCounts = mutableMapOf<Int, Int>()

    // 标记 WorkManager 当前是否空闲
    @Volatile
    private var workIdle: Boolean = true

    /**
     * Bound to the main looper, so the delayed idle check always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending check, which is what
     * makes the delay a debounce.
     */
    private val idleCheckTask = Runnable { notifyIdleState() }

    private fun notifyIdleState() {
        synchronized(this) {
            // The state is rechecked because work or an acquire may have started during the delay;
            // if so, no idle event is sent.
            val allIdle = isIdle()
            if (!allIdle) {
                return@synchronized
            }
            InnerProviderProxy.notifyChange(
                "com.oplus.oss.provider.PersonalizationProvider/events",
                mutableMapOf("event" to WorkEvent.DMP_IDLE.event)
            )
            DmpLog.info("DMPWorkStateGlobalMonitor", "dmp state idle,notify all observer")
        }
    }

    fun onWorkInfoChanged(workInfos: List<WorkInfo>) {
        // An empty list gives true; because the query only selects running, enqueued or blocked
        // work, idle here means no matching work is left.
        val newIdle = workInfos.all { it.state.isFinished }
        synchronized(this) {
            // Read before workIdle is overwritten and including ref counts, so DMP_INDEX is sent
            // only on a transition out of the fully idle state.
            val oldIdle = isIdle()
            workIdle = newIdle
            if (newIdle) {
                DmpLog.debug("DMPWorkStateGlobalMonitor", "WorkManager became idle")
                flushIfPending()
                // Every idle report restarts the 10-second timer rather than stacking checks.
                scheduleIdleCheck()
            } else if (oldIdle) {
                DmpLog.debug("DMPWorkStateGlobalMonitor", "WorkManager became busy")
                notifyIndexing()
            }
        }
    }

    /**
     * Builds the union of the configured resource list and the AI search resource keys, for
     * example ["a","b"] plus {"b","c"} gives [a, b, c]; this is read only once, when observeWork
     * builds its query.
     */
    private fun getResourceNames(): List<String> {
        val names = mutableSetOf<String>()
        names.addAll(OSSConfig.getInstance().resourceList)
        val config = RUSManager.getInstance().getRUSConfig()
        config?.getAISearchConfig()?.aiSearchResource?.keys?.forEach { names.add(it) }
        return names.toList()
    }

    @Synchronized
    private fun isIdle(): Boolean {
        // An empty map counts as all zero.
        val allRefsZero = refCounts.values.all { it <= 0 }
        return workIdle && allRefsZero
    }

    /**
     * 通知资源变更
     */
    @Synchronized
    private fun notifyResourceChanged(resourceId: Int) {
        val resourceName = ConfigManager.getInstance().getResource(resourceId)
        val msg = HashMap<String, String>()
        msg["event"] = WorkEvent.DATA_CHANGED.event
        msg["resource"] = resourceName
        InnerProviderProxy.notifyChange("com.oplus.oss.provider.PersonalizationProvider/events", msg)
    }

    /**
     * 延迟检查空闲状态
     */
    @Synchronized
    private fun scheduleIdleCheck() {
        // Cancelling first means releases at t=0 s and t=4 s produce a single check at t=14 s.
        mainHandler.removeCallbacks(idleCheckTask)
        mainHandler.postDelayed(idleCheckTask, 10000L)
    }

    /**
     * 处理资源引用释放
     */
    @Synchronized
    fun releaseResource(resourceId: Int) {
        // DATA_CHANGED is sent on every release, before the count changes.
        notifyResourceChanged(resourceId)
        val currentCount = refCounts[resourceId] ?: 0
        // The count is floored at zero, so extra releases, or releasing an id never acquired,
        // store 0 rather than a negative value.
        val newCount = (currentCount - 1).coerceAtLeast(0)
        refCounts[resourceId] = newCount
        // The check is scheduled even while work is busy; notifyIdleState then returns without
        // sending anything.
        scheduleIdleCheck()
    }

    /**
     * 处理资源引用获取
     */
    @Synchronized
    fun acquireResource(resourceId: Int) {
        // Captured before incrementing, so only the first acquire from a fully idle state sends
        // DMP_INDEX; nested acquires stay silent.
        val wasIdle = isIdle()
        val currentCount = refCounts[resourceId] ?: 0
        refCounts[resourceId] = currentCount + 1
        if (wasIdle) {
            notifyIndexing()
        }
    }

    fun notifyIndexing() {
        InnerProviderProxy.notifyChange(
            "com.oplus.oss.provider.PersonalizationProvider/events",
            mutableMapOf("event" to WorkEvent.DMP_INDEX.event)
        )
    }

    /**
     * 观察 WorkManager 状态变化
     */
    fun observeWork() {
        val context = ContextUtils.getContext()
        val workQuery = WorkQuery.Builder.fromStates(listOf(
                WorkInfo.State.RUNNING,
                WorkInfo.State.ENQUEUED,
                WorkInfo.State.BLOCKED
            ))
            .addUniqueWorkNames(getResourceNames())
            .build()

        // Throws if no context is available. observeForever is never removed and must be called on
        // the main thread, and each call adds another observer.
        WorkManager.getInstance(context!!)
            .getWorkInfosLiveData(workQuery)
            .observeForever { workInfoList: List<WorkInfo> ->
                onWorkInfoChanged(workInfoList)
            }
    }
}
