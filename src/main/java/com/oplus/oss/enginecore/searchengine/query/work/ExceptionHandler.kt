/*
 * Logs any exception that reaches this handler instead of rethrowing it, tagging the error log
 * entry with the caller tag of the query work it was built for.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.common.utils.DmpLog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registering under the CoroutineExceptionHandler key lets coroutine builders find this element
 * when a coroutine fails.
 */
class ExceptionHandler(private val work: QueryGenerateWork) : AbstractCoroutineContextElement(kotlinx.coroutines.CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        DmpLog.errorWithThrowable(
            "QueryGenerateWork",
            "[caller=" + work.callerTag() + "] " + "An exception occurred during the Query generator: ",
            exception)
    }
}
