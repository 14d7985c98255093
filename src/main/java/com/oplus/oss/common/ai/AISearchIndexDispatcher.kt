/*
 * Routes index work for AI-search resources to the shared Dispatcher after a pre-check, and drops
 * a resource from progress tracking when its dispatch returns nonzero. dispatchVectorizeWork
 * sweeps every valid resource on a background coroutine. Internal resources with a nonzero init
 * status are re-initialised, the other internal resources get a missing-vector pass, and external
 * resources get init last. Pending work is cancelled once, before the first internal dispatch.
 * initAllResources instead relies on per-resource guards: a persisted one-shot flag for external
 * resources and an hourly, status-based throttle for internal ones.
 */
package com.oplus.oss.common.ai

import android.os.Bundle
import com.oplus.oss.IndexCheckManager
import com.oplus.oss.bussiness.framework.Dispatcher
import com.oplus.oss.bussiness.framework.IndexStatusManager
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.common.checker.AIDispatchChecker
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.common.utils.LogProxy
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.server.config.ExternalConfigManager
import com.oplus.oss.util.DebugLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object AISearchIndexDispatcher {

    /**
     * Created on first use and reused by every dispatch call.
     */
    private val checker: AIDispatchChecker by lazy { AIDispatchChecker() }

    //运行标识
    private val initRunningMap = ConcurrentHashMap<String, Boolean>()

    /**
     * Removes the resource from both progress trackers; dispatchAndReset calls this when a
     * dispatch does not return 0.
     */
    fun resetIndexStatus(resource: String) {
        IndexProgressHelper.removeResource(resource)
        WorkStatusMonitor.removeResource(resource)
    }

    /**
     * Reports busy only while the Dispatcher's freeze flag is set, for example after a
     * FOREGROUND_WORK_WITH_FREEZE_DISPATCH sweep that left work pending.
     */
    fun isBusy(): Boolean {
        return Dispatcher.getInstance().isFreezeWork()
    }

    // 预检查未通过时返回6，不分发
    fun dispatch(resource: String, method: String, bundle: Bundle = Bundle()): Int {

        // The checker is consulted with the resource only; method and bundle play no part in the
        // refusal.
        if(!checker.canDispatch(resource)) {
            DebugLogger.log("AISearchIndexDispatcher", "resource: [$resource] method: [$method] pre check failed,skip it!")
            return 6
        }

        // Otherwise the Dispatcher's result code is returned unchanged, and dispatchAndReset
        // treats 0 as success.
        return Dispatcher.getInstance().dispatchWork(method, resource, bundle)
    }

    /**
     * Runs on the IO dispatcher and returns its job before anything is dispatched. Foreground types
     * also narrow tracking to the current valid resources and switch to the user-init method
     * names.
     */
    fun dispatchVectorizeWork(dispatchType: String): Job {
        // Each call creates a new scope, so the job is tied to no lifecycle and only the returned
        // Job can cancel it.
        return CoroutineScope(Dispatchers.IO).launch {
            val validResources = IndexCheckManager.getAiSearchResourceList()
            var createMissVector = "versionUpdateCreateVector"
            var initResource = "initResource"
            // Any other dispatchType keeps the version-update method names and leaves the
            // valid-resource tracking unchanged.
            if (dispatchType == "FOREGROUND_WORK" ||
                dispatchType == "FOREGROUND_WORK_WITH_FREEZE_DISPATCH") {
                WorkStatusMonitor.setValidResources(validResources)
                IndexProgressHelper.setValidResources(validResources)
                createMissVector = "initCreateVector"
                initResource = "userInitResource"
            }

            val resourceList2ReinitIf = ArrayList<String>()
            DmpLog.info("AISearchIndexDispatcher", "check resourceList = $validResources for vectorize work")
            // The list is split once so that all internal work is dispatched before external work.
            val internalResources = validResources.filter { ConfigManager.getInstance().isInternalResource(it)  }
            val externalResource = validResources.filter { !ConfigManager.getInstance().isInternalResource(it) }
            var isCancelled = false
            for (resource in internalResources) {
                // A failing status read yields -1, which counts as nonzero and sends the resource
                // to re-initialisation.
                val indexStatus = try {
                    IndexStatusManager.getInstance().getInitStatus(resource)
                } catch (e: Throwable) {
                    DmpLog.debug("AISearchIndexDispatcher","IndexStatusManager $resource getStatus error")
                    -1
                }

                DmpLog.debug("AISearchIndexDispatcher","check indexStatus resource = $resource indexStatus = $indexStatus")
                // 索引状态不为0的 都进行重新初始化调用
                if (indexStatus != 0) {
                    resourceList2ReinitIf.add(resource)
                    // Cancellation happens at most once per sweep, so work already dispatched
                    // earlier in this sweep is not cancelled by later resources.
                    if (!isCancelled) {
                        WorkManagerFactory.cancelAllWork()
                        isCancelled = true
                    }
                    dispatchAndReset(resource, initResource)
                }
            }

            // Internal resources with status 0 get the missing-vector method. For example,
            // internal A with status 2 gets initResource in the first loop, and B with status 0
            // gets createMissVector here.
            for (resource in internalResources) {
                if (resourceList2ReinitIf.contains(resource)) {
                    continue
                }
                if (!isCancelled) {
                    WorkManagerFactory.cancelAllWork()
                    isCancelled = true
                }
                dispatchAndReset(resource, createMissVector)
            }

            //外部资源在内部资源之后分发
            for (resource in externalResource) {
                // External resources always get the init method and never trigger cancellation.
                dispatchAndReset(resource, initResource)
            }
            //仍有任务待执行时设置freezeDispatch
            if (dispatchType == "FOREGROUND_WORK_WITH_FREEZE_DISPATCH" && IndexProgressHelper.hasWorks()) {
                // Only the freeze variant sets the flag, and only if the progress helper still
                // reports work; unfreezeDispatch clears it.
                Dispatcher.getInstance().setFreezeWork(true)
            }
        }
    }

    fun unfreezeDispatch() {
        Dispatcher.getInstance().setFreezeWork(false)
    }

    fun dispatchAndReset(resource: String, method: String) {
        // Any nonzero result, including the pre-check's 6, resets tracking, so the trackers do not
        // keep a resource whose work was not dispatched.
        if (dispatch(resource, method) != 0) {
            resetIndexStatus(resource)
        }
    }

    fun tryInitExternalResource(resource: String) {
        // A missing entry counts as not running.
        val indexRunning = initRunningMap[resource] ?: false
        if (LogProxy.debugEnabled) {
            DmpLog.debug("AISearchIndexDispatcher", "canPostInitWork:source=$resource, indexRunning=$indexRunning")
        }
        if (!indexRunning) {
            // The persisted key is the resource name with a suffix appended; an absent value reads
            // as "0", meaning init has not been requested yet.
            val cleanSp = "${resource}external_init_status"
            val sp = DmpSettings.getString(cleanSp, "0")
            // The marker is set even when the stored flag is already "1", so later calls in this
            // process skip the settings read.
            initRunningMap[resource] = true
            if (sp == "0") {
                // The flag is persisted before dispatching, so a refused or failed dispatch is not
                // retried through this path, even after a restart.
                DmpSettings.setString(cleanSp, "1")
                DmpLog.info("AISearchIndexDispatcher", "dispatch init work by tryInitExternalResource")
                dispatch(resource, "initResource")
            }
        }
    }

    fun tryInitInternalResource(resource: String) {
        val current = System.currentTimeMillis()
        val indexStatus = IndexStatusManager.getInstance().getStatus(resource)
        if (LogProxy.debugEnabled) {
            DmpLog.debug(
                "AISearchIndexDispatcher", "canPostInitWork:source=$resource" +
                        ", duration=${current - indexStatus.lastUpdate}, indexStatus=${indexStatus.initStatus}+${indexStatus.hashCode()}, indexRunning=${indexStatus.isReady}"
            )
        }
        // Dispatches only if the status needs init and either isReady is false or the last attempt
        // is over an hour old. For example, with isReady true, a lastUpdate 30 minutes ago skips
        // and one 61 minutes ago dispatches.
        if (indexStatus.needsInit() && (current - indexStatus.lastUpdate > 60 * 60 * 1000L || !indexStatus.isReady)) {
            // The status is stamped before dispatch, so repeat calls are held off for an hour
            // whatever the dispatch returns.
            indexStatus.isReady = true
            indexStatus.lastUpdate = current
            DmpLog.info("AISearchIndexDispatcher", "dispatch init work by tryInitInternalResource")
            dispatch(resource, "initResource")
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the try-methods' guards, which read
     * and write state without their own lock.
     */
    @Synchronized
    fun initAllResources() {
        val resourceList = IndexCheckManager.getAiSearchResourceList()
        for (resource in resourceList) {
            if (ConfigManager.getInstance().isInternalResource(resource)) {
                // 内置资源
                AISearchIndexDispatcher.tryInitInternalResource(resource)
            } else {
                // 外置资源
                val resourceId = ConfigManager.getInstance().getResourceId(resource)
                // Non-internal resources whose id is not an external resource id are skipped.
                if (ExternalConfigManager.isExternalResourceId(resourceId)) {
                    AISearchIndexDispatcher.tryInitExternalResource(resource)
                }
            }
        }
    }
}
