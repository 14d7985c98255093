package com.oplus.oss.enginecore.searchengine.query.work

import com.oplus.oss.common.utils.DmpLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object QueryRequestCenter {

    private const val TAG = "QueryRequestCenter"

    /**
     * exception handler for coroutine
     * if exception occurs, catch it here to ensure coroutine would never crash
     */
    private val exceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler)

    /**
     * A global coroutine scope to ease the programming paradigm.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    /**
     * Caller.-> Request
     * Map of current active request, value is null once the caller's request has been finished.
     */
    private val requests = HashMap<String, QueryWork?>()

    /**
     * The channel of requests.
     */
    private val requestChannel = Channel<QueryWork>()

    /**
     * Caller -> Channel(Request)
     * Each request is post to corresponding channel by caller, to make sure each query task is executed orderly.
     */
    private val channels = ConcurrentHashMap<String, Channel<QueryWork>>()

    init {
        scope.launch {
            // fetch request from requestChannel. This suspends until a request arrives
            for (request in requestChannel) {
                val caller = request.caller
                // Check for existing channel, if not found, create one
                val existingChannel = channels[caller]
                val channel = if (existingChannel == null) {
                    val newChannel = Channel<QueryWork>()
                    // One worker per caller. It takes the next work only after the current one is
                    // awaited, so a caller's works run one at a time in arrival order.
                    scope.launch {
                        for (item in newChannel) {
                            // Handle exceptions locally for better error handling.
                            try {
                                item.prepare()
                                DmpLog.debug(TAG, "Start run ${item.caller} $item")
                                item.execute()
                                DmpLog.debug(TAG, "Wait ${item.caller} $item complete")
                                item.await()
                                DmpLog.debug(TAG, "${item.caller} $item complete")
                            } catch (e: Exception) {
                                // Log the failure and mark the work complete
                                DmpLog.errorWithThrowable(TAG, "Exception in ${item.caller} $item", e)
                                item.cancel()
                            }
                        }
                    }
                    // Use the previously registered channel if one was put meanwhile
                    channels.putIfAbsent(caller, newChannel) ?: newChannel
                } else {
                    existingChannel
                }

                // The per-caller channel has no buffer, so this suspends until that caller's
                // worker is free to take the work.
                channel.send(request)
            }
        }
    }

    @Synchronized
    fun finishRequest(caller: String) {
        requests[caller]?.let { currentRequest ->
            if (currentRequest.canRepeat()) {
                DmpLog.debug(TAG, "stop work $currentRequest")
                currentRequest.release()
            } else {
                DmpLog.debug(TAG, "mark work complete $currentRequest")
                currentRequest.cancel()
            }
            // The key is kept and only the value is cleared, so a repeated call does nothing.
            requests[caller] = null
        }
    }

    @Synchronized
    fun replaceRequest(work: QueryWork) {
        DmpLog.debug(TAG, "replaceRequest $work")
        // Reentrant on the same monitor. The old work is released or cancelled before the new one
        // is tracked.
        finishRequest(work.caller)
        requests[work.caller] = work
        // Sending from a launched coroutine keeps this synchronized call from suspending on the
        // unbuffered requestChannel.
        scope.launch {
            requestChannel.send(work)
        }
    }

    @Synchronized
    fun submitRequest(work: QueryWork) {
        DmpLog.debug(TAG, "submitRequest $work")
        // Overwrites the tracked work without finishing the previous one.
        requests[work.caller] = work
        scope.launch {
            requestChannel.send(work)
        }
    }

    private class LoggingExceptionHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            DmpLog.errorWithThrowable(TAG, "An exception occurred In QueryRequestCenter: $exception", exception)
        }
    }
}
