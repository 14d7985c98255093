/*
 * Holds the dispatchers and the exception handler that the app's coroutine scopes share. Each
 * dispatcher is created lazily on first request and then reused for the rest of the process. The
 * track dispatcher is a single thread from TrackThreadFactory, and the small-core dispatcher is a
 * fixed pool of two threads.
 */
package com.oplus.persona.common.cpu

import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

internal object CpuDispatchers {
    /**
     * Resolves to Dispatchers.Default itself, so no new threads are created.
     */
    private val defaultDispatcher: Lazy<CoroutineDispatcher> = lazy { createDefaultDispatcher() }

    /**
     * It logs coroutine failures instead of rethrowing them. Because it is keyed as a
     * CoroutineExceptionHandler, it fills that slot in any context it is added to.
     */
    private class ScopeExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            PsnLog.errorWithThrowable("ScopeDomain", "ScopeDomain: ", exception)
        }
    }

    /**
     * One instance is shared by every scope that asks for the handler.
     */
    private val exceptionHandler = ScopeExceptionHandler()

    private val trackDispatcher: Lazy<ExecutorCoroutineDispatcher> = lazy { createTrackDispatcher() }

    private val backgroundDispatcher: Lazy<ExecutorCoroutineDispatcher> =
        lazy { createBackgroundDispatcher() }

    private val smallCoreDispatcher: Lazy<ExecutorCoroutineDispatcher> =
        lazy { createSmallCoreDispatcher() }

    fun getTrackDispatcher(dispatchers: Dispatchers): ExecutorCoroutineDispatcher =
        trackDispatcher.value

    fun getSmallCoreDispatcher(dispatchers: Dispatchers): ExecutorCoroutineDispatcher =
        smallCoreDispatcher.value

    fun getDefaultDispatcher(dispatchers: Dispatchers): CoroutineDispatcher =
        defaultDispatcher.value

    fun getExceptionHandler(): CoroutineExceptionHandler = exceptionHandler

    private fun createDefaultDispatcher() = Dispatchers.Default

    /**
     * With one thread, coroutines on the track dispatcher never run in parallel.
     */
    private fun createTrackDispatcher() =
        Executors.newSingleThreadExecutor(TrackThreadFactory()).asCoroutineDispatcher()

    private fun createBackgroundDispatcher() =
        Executors.newFixedThreadPool(
                /* nThreads = */ 2,
                /* threadFactory = */ BackgroundThreadFactory(),
            )
            .asCoroutineDispatcher()

    /**
     * At most two coroutines on this dispatcher run at once. Thread names and priority come from
     * SmallCoreThreadFactory.
     */
    private fun createSmallCoreDispatcher() =
        Executors.newFixedThreadPool(
                /* nThreads = */ 2,
                /* threadFactory = */ SmallCoreThreadFactory(),
            )
            .asCoroutineDispatcher()
}
