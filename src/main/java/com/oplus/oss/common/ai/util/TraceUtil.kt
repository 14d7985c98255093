/*
 * Provides a switch read from the dmp_aisearch_trace system property and one shared coroutine
 * scope for trace work. The scope runs on Dispatchers.Default under a SupervisorJob, so one
 * failing child does not cancel the others. Uncaught failures go to a handler that only logs them.
 */
package com.oplus.oss.common.ai.util

import com.oplus.oss.common.system.SystemProps
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val TAG = "TraceUtil"
private const val DMP_AISEARCH_TRACE = "dmp_aisearch_trace"

/**
 * Passing CoroutineExceptionHandler.Key lets the coroutine context find this element as the
 * exception handler.
 */
private val exceptionHandler: CoroutineExceptionHandler = TraceExceptionHandler(CoroutineExceptionHandler.Key)
private val traceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)

object TraceUtil {
    @JvmStatic
    fun isTraceEnabled() = SystemProps.getInt(DMP_AISEARCH_TRACE, 0) == 1

    @JvmStatic
    fun traceSearchQuery(query: String, langType: String?, cursor: AISearchSyncCursor, debugTrace: Boolean) {

    }

    @JvmStatic
    fun writeTraceFile(fileName: String, fileContent: String, isAppend: Boolean = false) {

    }

    @JvmStatic
    fun getTraceScope(): CoroutineScope {
        // Every call returns the same scope instance.
        return traceScope
    }
}

private class TraceExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only the message is logged, without the stack trace, and the exception goes no further.
        DmpLog.error(TAG, "An exception occurred during write trace fle:[${exception.message}]")
    }
}
