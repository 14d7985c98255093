/*
 * Runs AI search works one at a time for each caller. submitRequest records the caller's newest
 * work, ends the previous one, and passes the new work to a dispatcher coroutine through
 * requestChannel. The dispatcher attaches a search client that is created once per caller and
 * reused, then forwards the work to that caller's own channel. That channel's consumer runs each
 * work and waits for it to complete before taking the next. cancel and completeRequest end the
 * pending work and clear its slot, and all three public methods share pendingWorks under the
 * instance lock.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.llmrequestcenter

import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.common.ai.AISearchIndexDispatcher
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.AiSearchWork
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RequestCenter {
    /**
     * Added to the scope so that uncaught failures from launched coroutines are logged and
     * reported as events.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the dispatcher loop or the
     * other callers' consumers.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    /**
     * Holds the newest work for each caller. A null value means that work was already cancelled or
     * completed, so later cancel or completeRequest calls for that caller return early.
     */
    private val pendingWorks = HashMap<String, AiSearchWork?>()

    /**
     * Unbuffered, so each send suspends until the dispatcher loop receives the work.
     */
    private val requestChannel = Channel<AiSearchWork>()
    private val callerChannels = ConcurrentHashMap<String, Channel<AiSearchWork>>()

    /**
     * Only the dispatcher coroutine reads and writes this map, so it is used from one coroutine at
     * a time.
     */
    private val abilityByCaller = HashMap<String, AiSearchService>()

    init {
        scope.launch {
            for (work in requestChannel) {

                // Each caller gets its own channel, whose works run one after another
                val callerChannel = callerChannels.getOrPut(work.caller()) {
                    // The consumer coroutine is launched once, when the caller's channel is first
                    // created.
                    Channel<AiSearchWork>().also { channel ->
                        scope.launch {
                            for (w in channel) {
                                try {
                                    DmpLog.info(
                                        TAG, "Start run ${w.caller()} $w"
                                    )
                                    w.execute()
                                    DmpLog.debug(
                                        TAG, "Wait ${w.caller()} $w complete"
                                    )
                                    // Waiting here keeps the caller's next work from starting
                                    // until this one signals that it is done.
                                    w.awaitCompletion()
                                    DmpLog.info(
                                        TAG, "end run ${w.caller()} $w complete"
                                    )
                                } catch (e: Exception) {
                                    DmpLog.errorWithThrowable(
                                        TAG,
                                        "Exception in ${w.caller()} $w",
                                        e,
                                    )
                                    w.markComplete()
                                }
                                // Runs both after a normal finish and after a caught exception.
                                w.cleanup()
                            }
                        }
                    }
                }

                val ability = abilityByCaller.getOrPut(work.caller()) {
                    SearchClientHolder.newSearchClient()
                }
                work.setAbility(ability)

                // Suspends until this caller's consumer is ready to receive, because the caller
                // channel is also unbuffered.
                callerChannel.send(work)
            }
        }
    }

    @Synchronized
    fun cancel(caller: String) {
        val work = pendingWorks[caller] ?: return
        // A running work is stopped; any other work is marked complete instead.
        if (work.isRunning()) {
            DmpLog.debug(TAG, "stop work $work")
            work.stop()
        } else {
            DmpLog.debug(TAG, "mark work complete $work")
            work.markComplete()
        }
        pendingWorks[caller] = null
    }

    @Synchronized
    fun completeRequest(caller: String, requestId: String?, requestFrame: Int?) {
        val work = pendingWorks[caller] ?: return
        // Only a request whose frame is not older than the pending work's frame ends it. For
        // example, with pending frame 3, requestFrame 2 is dropped, while 3 or 4 ends the work.
        if (isFrameInOrder(work.frameIndex(), requestFrame)) {
            if (work.isRunning()) {
                work.stop()
            } else {
                DmpLog.debug(TAG, "mark work complete $work")
                work.markComplete()
            }
            pendingWorks[caller] = null
        } else {
            DmpLog.debug(TAG, "[existFrame: ${work.frameIndex()} requestFrame: ${requestFrame}]:Receive a out of oder request, just drop")
        }
    }

    private fun isFrameInOrder(existingFrame: Int?, requestFrame: Int?): Boolean {
        // Null frames count as Int.MIN_VALUE. Null against null passes, but a pending frame of 5
        // against a null request fails.
        return (existingFrame ?: Int.MIN_VALUE) <= (requestFrame ?: Int.MIN_VALUE)
    }

    @Synchronized
    fun submitRequest(work: AiSearchWork, requestId: String? = null, requestFrame: Int? = null) {
        DmpLog.debug(TAG, "Submit $work")
        // Ends the caller's previous work first, so each caller has at most one pending work.
        cancel(work.caller())
        pendingWorks[work.caller()] = work
        // Launched because send can suspend and this method is not a suspend function. Status
        // reporting and vectorize dispatch run only after the dispatcher has accepted the work.
        scope.launch {
            requestChannel.send(work)
            WorkStatusMonitor.report("aiAskCheckIndex")
            AISearchIndexDispatcher.dispatchVectorizeWork("BACKGROUND_WORK")
        }
    }

    companion object {
        private const val TAG = "RequestCenter"
    }

    class ExceptionHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable,
        ) {
            val message = "An exception occurred In RequestCenter: $exception"
            DmpLog.errorWithThrowable(
                TAG,
                message,
                exception,
            )
            AIAskEvent.reportEvent(AIAskEvent.ExceptionEvent("", message, -1))
        }
    }
}
