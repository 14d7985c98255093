/*
 * Decides whether a business task event should re-post its request. reviewPendingTask first looks
 * in the event repository for a marker under "<taskKey>_has_pending" and, failing that, asks the
 * injected HistoryStore whether a history flag was saved for taskKey; either hit calls postRequest
 * with the context. tryMarkRequest separately throttles requests by storing the last request time
 * under "<taskKey>_request_time". Subclasses supply context and taskKey.
 */
package com.oplus.persona.business.engine.core.ipc.client.event

import android.content.Context
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.LogSwitch
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Base processor for business task events that re-posts a request
 * when there is pending data or a history task to recover.
 */
abstract class BaseBusinessTaskEventProcessor : PersistentEventProcessor() {
    // Injected store; falls back to an empty lazy when nothing is registered
    private val historyStore: HistoryStore<String, Boolean>? by run {
        val key = HistoryStore::class to BUSINESS_MMKV_ACCOUNT
        if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${HistoryStore::class.simpleName}] are not injected")
            object : Lazy<HistoryStore<String, Boolean>?> {
                override val value: HistoryStore<String, Boolean>?
                    get() = null

                override fun isInitialized(): Boolean = false
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            Injector.lazyInstances[key] as Lazy<HistoryStore<String, Boolean>?>
        }
    }

    companion object {
        private const val BUSINESS_MMKV_ACCOUNT = "persona_business"
    }

    abstract val context: Context

    abstract val taskKey: String

    /**
     * Lazy because taskKey is abstract and set by the subclass after this base constructor runs;
     * an eager read here would see no value yet.
     */
    private val hasPendingKey by lazy { "${taskKey}_has_pending" }

    private val requestTimeKey by lazy { "${taskKey}_request_time" }

    private fun hasPendingData(): Boolean {
        val hasRequested = readValue(hasPendingKey)
        // Any stored value counts as pending, including false; only an absent key means nothing is
        // pending.
        return hasRequested != null
    }

    protected fun tryMarkRequest(routeTimeoutMS: Long): Boolean {
        val now = System.currentTimeMillis()
        // A missing or non-Long value counts as 0, so the first call always succeeds and records
        // the time.
        val lastTime = readValue(requestTimeKey) as? Long ?: 0L
        // Debug builds ignore routeTimeoutMS and use a fixed 600000 ms window. Example with
        // routeTimeoutMS 60000: lastTime 100000 and now 150000 give 50000, not above 60000, so it
        // returns false and the stored time is left unchanged.
        return if (LogSwitch.isDebugEnabled()) {
            (lastTime == 0L || (now - lastTime > 600000L)).also {
                if (it) writeValue(requestTimeKey, now)
            }
        } else {
            (lastTime == 0L || (now - lastTime > routeTimeoutMS)).also {
                if (it) writeValue(requestTimeKey, now)
            }
        }
    }

    private suspend fun hasHistoryTaskToRecover(): Boolean {
        return historyStore?.load(taskKey) ?: false
    }

    fun reviewPendingTask(asyncScope: CoroutineScope, postRequest: (Context) -> Boolean): Boolean {
        val tag = "ai.engine.business.${this::class.java.simpleName}"
        return if (hasPendingData()) {
            PsnLog.debug(tag, "execute::handle pending data")
            postRequest(context)
        } else {
            // Blocks the calling thread until the history flag is loaded, running with the
            // asyncScope context; the result is false when no store is injected.
            val hasHistoryDataToRecover = runBlocking(asyncScope.coroutineContext) { hasHistoryTaskToRecover() }
            PsnLog.debug(tag, "execute::has history data: $hasHistoryDataToRecover")
            if (hasHistoryDataToRecover) {
                // The result is whatever postRequest returns; false is returned when neither
                // pending data nor history exists.
                postRequest(context)
            } else false
        }
    }
}
