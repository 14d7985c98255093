/*
 * Handles uncaught coroutine exceptions for one AiAskWork. Each failure is logged with the work's
 * caller and sent to the work's result callback as an error result that carries the request id. It
 * is also reported as an AIAskEvent exception event.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AiAskExceptionHandler(private val work: AiAskWork) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        DmpLog.errorWithThrowable("AiAskWork", "[caller=${work.caller}] An exception occurred during the AI Ask: ", exception)
        val errorMessage = "AiAskWork exception: $exception"
        // The error goes through the same callback as normal results: code -10, two empty strings,
        // true, the exception text and the request id.
        work.resultCallback.onResult(
            -10,
            "",
            "",
            true,
            errorMessage,
            work.requestId,
            null
        )
        AIAskEvent.reportEvent(
            AIAskEvent.ExceptionEvent(
                work.requestId, errorMessage, -1
            )
        )
    }
}
