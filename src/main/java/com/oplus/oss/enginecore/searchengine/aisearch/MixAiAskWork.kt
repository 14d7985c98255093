/*
 * Runs a standard search, and optionally a sniffing search, for one query side by side, together
 * with a background readiness check. It merges their results into one caller callback. Each search
 * path reports through its own wrapper callback, which tags the result with the path that produced
 * it and replaces the completed flag with whether all three stages are done. The shared state is
 * three stage flags, tested under this instance's lock; the call that finds all of them set closes
 * the work and nulls the flags. doSearch must be called after construction to start the check, the
 * standard search and the sniffing checkpoint on the background executor.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import android.content.Intent
import android.os.Bundle
import com.oplus.oss.common.thread.BackgroundExecutor
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.oss.AiSearch
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.initialization.AppInitializer
import com.oplus.oss.service.DMPBinder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 标准检索、智能嗅探双路检索
 */
class MixAiAskWork(query: String, caller: String, bundle: Bundle?, resultCallback: ResultCallback?) :
    AiAskWork(query, caller, bundle, null, true) {

    /**
     * Set to this instance by doSearch, closed by tryComplete once every stage is done, then
     * nulled.
     */
    var activeWork: MixAiAskWork? = null

    var isSniffing: Boolean = true

    /**
     * Stage flag for the sniffing path. It is set true up front when sniffing is off, so
     * completion does not wait for it.
     */
    var sniffingDone: AtomicBoolean? = AtomicBoolean(false)

    /**
     * Stage flag for the standard search; it is set only by a callback whose isCompleted is true,
     * or by notifyError.
     */
    var mixDone: AtomicBoolean? = AtomicBoolean(false)

    /**
     * Stage flag for the readiness check run by checkAiAskStatus; it is set on success or through
     * notifyError.
     */
    var checkDone: AtomicBoolean? = AtomicBoolean(false)

    /**
     * Exists only when isSniffing is true; doSearch starts its checkpoint and tryComplete closes
     * it.
     */
    var sniffingWork: SniffingAiAskWork? = null

    /**
     * Kept so the check code and notifyError can report status to the caller directly, bypassing
     * the wrapper callbacks.
     */
    private val finalCallback: ResultCallback? = resultCallback

    /**
     * Bundle.getBoolean returns false for a missing key, so a non-null bundle without isSniffing
     * turns sniffing off; only a null bundle gives true. The callbacks are installed here, before
     * doSearch can run.
     */
    init {
        // Sniffing or Mix
        isSniffing = bundle?.getBoolean("isSniffing") ?: true
        // Defaults isDataMask to false before any copy is made, so the sniffing copy sees the same
        // value.
        if (bundle != null && !bundle.containsKey("isDataMask")) {
            bundle.putBoolean("isDataMask", false)
        }
        val sniffingCallback = object : ResultCallback {
            override fun onResult(
                errorCode: Int,
                content: String,
                docInfo: String,
                sniffingIsComplete: Boolean,
                errorMsg: String,
                queryId: String?,
                action: Intent?,
                extra: Bundle?
            ) {
                DmpLog.debug("MixAiAskWork", "sniffing result: " +
                        "errorCode= " + errorCode +
                        ", content=" + content +
                        ", docInfo=" + docInfo +
                        ", isCompleted=" + sniffingIsComplete +
                        ", errorMsg=" + errorMsg +
                        ", queryId=" + queryId +
                        ", action=" + action +
                        ", extra=" + extra
                )
                // Any sniffing callback, complete or partial, marks the sniffing stage; the
                // returned flag is true only if this call finished every stage.
                val mixComplete = markStageDone(isCheck = false, fromSniffing = true, isCompleted = sniffingIsComplete)

                // Reuses the incoming extra bundle when there is one, so the tags below are
                // written into it in place.
                val mixResult = extra ?: Bundle()
                mixResult.putString("key_sniffing_mix_resulting_method", "sniffing")
                mixResult.putBoolean("key_sniffing_mix_resulting_is_completed", sniffingIsComplete)
                // Passes mixComplete in the completed slot, so the caller sees completion only
                // when all stages are done; the path's own completed state travels in the extra
                // bundle.
                resultCallback?.onResult(
                    errorCode,
                    content,
                    docInfo,
                    mixComplete,
                    errorMsg,
                    queryId,
                    action,
                    mixResult
                )
            }
        }

        if (isSniffing) {
            // Set on the caller's bundle before it is copied, so both the standard search and the
            // sniffing copy carry it.
            bundle?.putBoolean("sniffingWithVector", true)
            val sniffingBundle: Bundle? = buildSniffingBundle(bundle)
            sniffingWork = SniffingAiAskWork(query, caller, sniffingBundle, sniffingCallback, true)
        } else {
            // Marks sniffing done up front so tryComplete needs only the mix and check stages.
            sniffingDone = AtomicBoolean(true)
        }

        val mixCallback = object : ResultCallback {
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
                DmpLog.debug("MixAiAskWork", "mix result: " +
                        "errorCode= " + errorCode +
                        ", content=" + content +
                        ", docInfo=" + docInfo +
                        ", isCompleted=" + isCompleted +
                        ", errorMsg=" + errorMsg +
                        ", queryId=" + queryId +
                        ", action=" + action +
                        ", extra=" + extra
                )
                // A partial standard result returns false here without marking the mix stage.
                val mixComplete = markStageDone(isCheck = false, fromSniffing = false, isCompleted = isCompleted)

                val mixResult = extra ?: Bundle()
                mixResult.putString("key_sniffing_mix_resulting_method", "mix")
                mixResult.putBoolean("key_sniffing_mix_resulting_is_completed", isCompleted)
                resultCallback?.onResult(
                    errorCode,
                    content,
                    docInfo,
                    mixComplete,
                    errorMsg,
                    queryId,
                    action,
                    mixResult
                )
            }
        }
        // Installs the mix wrapper as the base work's callback, and binds the relay and the result
        // delegate to the callback the base work now holds, so base search results pass through
        // markStageDone.
        super.setCallback(mixCallback)
        getCallbackRelay().bind(super.getCallback())
        this.resultCallback.setDelegate(super.getCallback())
    }

    /**
     * 当sniffing方法和Mix方法同时返回的时候，callback可能同时发送，导致二次触发
     * 因此需在加锁后调用；三个阶段都完成时关闭检索并释放资源
     */
    private fun tryComplete(): Boolean {
        // Needs all three flags true. A null flag counts as not done, so after release a single
        // later mark, which recreates only one flag, cannot complete again.
        return if (mixDone?.get() == true &&
            sniffingDone?.get() == true &&
            checkDone?.get() == true
        ) {
            // After doSearch, activeWork is this instance, so this closes the standard search; the
            // sniffing work is closed separately.
            activeWork?.close()
            if (sniffingWork != null) {
                (sniffingWork as SniffingAiAskWork).close()
            }

            // 释放资源
            activeWork = null
            sniffingWork = null
            // markStageDone and notifyError recreate a flag if they are called after this release.
            sniffingDone = null
            mixDone = null
            checkDone = null
            true
        } else {
            false
        }
    }

    // 为嗅探构造参数：只保留允许嗅探且已开启的资源
    private fun buildSniffingParams(bundle: Bundle?, aiSearchConfig: AiSearch) {
        // Returns early when the caller already supplied sniffingParams, so that set is used
        // unchanged.
        if (bundle == null || bundle.containsKey("sniffingParams")) {
            DmpLog.debug("MixAiAskWork", "queryParams is null, sniffingParams from sdk")
            return
        }
        // Keeps a resource only if its key is in mixSniffingAllowedResources and the caller
        // enabled its filterKey. For example, gallery on and calendar off yields only gallery's
        // filterKey.
        val validAiSearchResources =
            aiSearchConfig.aiSearchResource.filter { (key, value) ->
                mixSniffingAllowedResources.contains(key) &&
                        bundle.getBoolean(value.filterKey, false)
            }
        // Each kept resource's filterKey is stored as true; left-out resources are absent and read
        // as false later.
        val sniffingParams = Bundle()
        validAiSearchResources.forEach { (_, value) ->
            sniffingParams.putBoolean(value.filterKey, true)
        }
        // Stored on the caller's own bundle, before buildSniffingBundle copies it.
        bundle.putBundle("sniffingParams", sniffingParams)
    }

    override fun filterResources(bundle: Bundle?) {
        super.filterResources(bundle)
        val mixResources = resourceConfigs
        // The bills resource is always dropped, before the visibility check.
        val filteredResources = mixResources.filter { (resourceKey, value) ->
            if (resourceKey == "com.oplus.aimemory#billsDonate_Bills") return@filter false
            // A resource is kept only if AppAccessManager reports its package visible; a missing
            // package is checked as an empty name.
            AppAccessManager.isVisible(value.getPackage() ?: "")
        }
        resourceConfigs = filteredResources
        DmpLog.info(
            "MixAiAskWork", "[caller=${getCaller()}] MixAiAskWork filtered resource = ${
                resourceConfigs.map { it.key }
            }"
        )
    }

    /**
     * Records that a stage finished and reports whether this call completed all three stages.
     * isCheck marks the check stage regardless of the other arguments; otherwise fromSniffing
     * picks the sniffing or mix flag. A missing flag, as after tryComplete has released them, is
     * recreated as true.
     */
    private fun markStageDone(isCheck: Boolean, fromSniffing: Boolean, isCompleted: Boolean): Boolean {
        if (isCheck) {
            if (checkDone == null) {
                checkDone = AtomicBoolean(true)
            } else if (checkDone != null) {
                checkDone?.compareAndSet(false, true)
            }
            return synchronized(this) {
                tryComplete()
            }
        }

        // Example: a mix callback with isCompleted false returns false at once, while a sniffing
        // callback with isCompleted false still goes on to mark its stage.
        if (!fromSniffing && !isCompleted) {
            DmpLog.debug("MixAiAskWork", "dealWithResult mix callback, but the process of mix is not complete")
            return false
        }

        // Setting the flag and testing all three share one lock, so when both paths finish
        // together only one of them sees tryComplete succeed.
        return synchronized(this) {
            if (fromSniffing) {
                if (sniffingDone == null) {
                    sniffingDone = AtomicBoolean(true)
                } else if (sniffingDone != null) {
                    sniffingDone?.compareAndSet(false, true)
                }
            } else {
                if (mixDone == null) {
                    mixDone = AtomicBoolean(true)
                } else if (mixDone != null) {
                    mixDone?.compareAndSet(false, true)
                }
            }
            tryComplete()
        }
    }

    private fun runBaseSearch() {
        // Calls the base search directly, because doSearch is overridden here and the companion's
        // task needs the base behaviour.
        super.doSearch()
    }

    private fun buildSniffingBundle(bundle: Bundle?): Bundle? {
        // The !! throws if the remote config has no aiSearchConfig.
        val rusConfig = RUSManager.getInstance().rusConfig
        val aiSearchConfig = rusConfig.aiSearchConfig!!
        //构造嗅探资源
        buildSniffingParams(bundle, aiSearchConfig)
        //深拷贝，后续修改不影响传入的 bundle
        val sniffingBundle = bundle?.deepCopy()
        // In the copy, each configured resource's filterKey is overwritten with its value in
        // sniffingParams. Example: with gallery and a resource outside the allowed set both on,
        // the copy keeps gallery true and sets the other false, while the caller's bundle keeps
        // both true.
        if (sniffingBundle != null) {
            val sniffingParams = sniffingBundle.getBundle("sniffingParams")
            if (sniffingParams != null) {
                aiSearchConfig.aiSearchResource.forEach { (_, searchResource) ->
                    sniffingBundle.putBoolean(
                        searchResource.filterKey,
                        sniffingParams.getBoolean(
                            searchResource.filterKey, false
                        )
                    )
                }
            }
        }
        // Null only when the caller passed no bundle.
        return sniffingBundle
    }

    /**
     * Forces the sniffing and mix flags true, then marks the check stage, so the work can close
     * even while searches are still running.
     */
    private fun notifyError(msg: String, code: Int, queryId: String?) {
        if (sniffingDone == null) {
            sniffingDone = AtomicBoolean(true)
        } else if (sniffingDone != null) {
            sniffingDone?.compareAndSet(false, true)
        }
        if (mixDone == null) {
            mixDone = AtomicBoolean(true)
        } else if (mixDone != null) {
            mixDone?.compareAndSet(false, true)
        }
        markStageDone(isCheck = true, fromSniffing = false, isCompleted = false)
        DmpLog.debug("MixAiAskWork", "check status errorCode:$code, msg:$msg, queryId:$queryId")
        // Always reports completion with the given error, whether or not markStageDone completed
        // the work.
        finalCallback?.onResult(code, "", "", true, msg, queryId)
    }

    override fun doSearch() {
        DmpLog.debug("MixAiAskWork", "doSearch")
        val self = this
        // Set under the same lock that tryComplete runs under.
        synchronized(this) {
            activeWork = self
        }
        // The check, the standard search and the sniffing checkpoint run as separate tasks, so the
        // order they finish in is not fixed; the stage flags accept any order.
        BackgroundExecutor.getExecutor().execute(Runnable {
            checkAiAskStatus(self)
        })
        // 标准检索
        BackgroundExecutor.getExecutor().execute(Runnable {
            runBaseSearchTask(self)
        })
        if (isSniffing) {
            BackgroundExecutor.getExecutor().execute(Runnable {
                self.sniffingWork?.checkpoint()
            })
        } else {
            DmpLog.debug("MixAiAskWork", "isSniffing is false")
            return
        }
    }

    companion object {
        /**
         * Resource keys that may be sniffed; buildSniffingParams drops every other resource.
         */
        private val mixSniffingAllowedResources: Set<String> = setOf(
            "file", ConfigManager.getNoteResource(),
            "com.oplus.aimemory#donate_AIMemory", "gallery",
            "calendar"
        )

        private fun notifyKeywordRecalled(work: MixAiAskWork) {
            synchronized(work) {
                val callback = work.sniffingWork?.getResultListener()
                callback?.onResult(
                    0,
                    "",
                    "",
                    true,
                    "keyword recalled!",
                    work.getQueryId(),
                    null,
                    Bundle()
                )
            }
        }

        private fun runBaseSearchTask(work: MixAiAskWork) {
            work.runBaseSearch()
        }

        /**
         * Runs three checks in order and stops at the first failure: AI-ask support, app
         * readiness, then DMP and model readiness. A missing AiAskVersionCode is passed as -1.
         */
        private fun checkAiAskStatus(work: MixAiAskWork) {
            val bundle: Bundle? = work.getQueryParams()
            val aiAskVersionCode =
                bundle?.getLong("AiAskVersionCode", -1L) ?: -1L
            if (!AISearchManager.checkAiAskSupport(
                    aiAskVersionCode,
                    work.getCallerPackage()
                ) { msg: String, code: Int, queryId -> onSupportCheckError(work, msg, code, queryId) }
            ) {
                DmpLog.error("MixAiAskWork", "no support ai ask")
                return
            }

            // This failure is reported here through notifyError; the other two checks report
            // theirs through the error lambdas they are given.
            if (!AppInitializer.getInstance().waitForAppReady()) {
                work.notifyError("dmp is unavailable", -4, work.getQueryId())
                return
            }

            if (!AISearchManager.checkDmpAndModelReady(
                    aiAskVersionCode,
                    false, DMPBinder.permissionSet,
                    work.getCallerPackage(), null
                ) { msg: String, code: Int, queryId ->
                    onReadyCheckError(
                        work, msg,
                        code, queryId
                    )
                }
            ) {
                DmpLog.report("MixAiAskWork", "ai ask is not Ready!")
                return
            }

            // On success only the check stage is marked. If both searches had already finished,
            // this call completes the work and the caller hears completion from here rather than
            // from a search callback.
            val checkComplete = work.markStageDone(isCheck = true, fromSniffing = false, isCompleted = false)
            DmpLog.debug("MixAiAskWork", "check status success, queryId:" + work.getQueryId())
            if (checkComplete) {
                work.finalCallback?.onResult(0, "", "", true, "", work.getQueryId())
            }
        }

        /**
         * Both error handlers route to notifyError, which marks every stage done.
         */
        private fun onReadyCheckError(
            work: MixAiAskWork,
            msg: String,
            code: Int,
            queryId: String?
        ) {
            work.notifyError(msg, code, queryId)
        }

        private fun onSupportCheckError(work: MixAiAskWork, msg: String, code: Int, queryId: String?) {
            work.notifyError(msg, code, queryId)
        }
    }
}
