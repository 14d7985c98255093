/*
 * Handles uncaught coroutine exceptions for one AiSearchWork by logging them, tagged with the
 * work's caller. Unlike the ask handler, it sends no callback and reports no event.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.utils.DmpLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AiSearchExceptionHandler(private val work: AiSearchWork) : CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        DmpLog.errorWithThrowable("AiSearchWork", "[caller=${work.caller}] An exception occurred during the AISearch: ", exception)
    }
}
