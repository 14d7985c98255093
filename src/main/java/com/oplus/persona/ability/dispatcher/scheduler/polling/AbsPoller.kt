/*
 * Polls each input repeatedly until a subclass reports it finished, the try budget runs out, an
 * error is judged not retryable, or the job is cancelled. tryStartJob registers the input under
 * the mutex and rejects duplicates. It then polls in the caller's coroutine and returns only after
 * polling ends. runPolling records its Job in activeJobs so stop can cancel one input or all of
 * them, and its finally block drops the input from both collections.
 */
package com.oplus.persona.ability.dispatcher.scheduler.polling

import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class AbsPoller<I, R>(
    private val config: PollingConfig
) {
    private val logTag = AbsPoller::class.java.simpleName

    private var lastResult: R? = null

    abstract fun isFinished(result: R?): Boolean
    abstract suspend fun poll(input: I): R?
    abstract fun shouldRetry(throwable: Throwable): Boolean

    val result get() = lastResult
    private val state by lazy { createState() }

    /**
     * Inputs accepted by tryStartJob and not yet finished, used to reject a second start of the
     * same input.
     */
    private val pendingInputs = CopyOnWriteArrayList<I>()
    private val activeJobs = ConcurrentHashMap<I, Job>()

    private val mutex = Mutex()

    private fun createState() = PollingState()

    private suspend fun runPolling(input: I) {
        lastResult = null

        var shouldStop = false
        var tryCount = 0

        // Registered so stop can cancel this coroutine by its input.
        coroutineContext.job.also { job -> activeJobs[input] = job }

        // Cleanup also runs when the delay or the error handling throws.
        try {
            // Counts start at 0, so up to maxCryCount + 1 polls run: with maxCryCount 2 the tries
            // are 0, 1 and 2.
            while (tryCount <= config.maxCryCount && !shouldStop) {
                val pollingInterval =
                    config
                        .pollingStrategy
                        .computeInterval(tryCount++, config.intervalMillis)

                PsnLog.debug(logTag, "executing polling task, interval is $pollingInterval")

                // The wait comes before each poll, so even the first poll is delayed by the
                // interval computed for try 0.
                delay(pollingInterval)

                try {
                    state.onPolling()

                    poll(input)
                        .also {
                            lastResult = it
                            shouldStop = isFinished(it)
                        }

                } catch (e: CancellationException) {
                    PsnLog.warn(logTag, "polling cancelled: ${e.message}")
                    shouldStop = true
                } catch (e: Throwable) {
                    PsnLog.error(logTag, "polling has error: ${e.message}")
                    state.onError()
                    // A retryable error keeps the loop going until the try budget is spent.
                    shouldStop = !shouldRetry(e)
                }
            }
        } finally {
            activeJobs -= input
            pendingInputs -= input
            PsnLog.debug(logTag, "polling state is idle, try count is $tryCount")
            state.onIdle()
        }
    }

    suspend fun stop(input: I? = null) = mutex.withLock {
        if (input != null) {
            activeJobs.remove(input)
                ?.cancel(CancellationException("polling stopped by caller"))
            pendingInputs -= input
        } else {
            activeJobs.forEach { (_, job) ->
                job.cancel(CancellationException("polling stopped by caller"))
            }

            activeJobs.clear()
            pendingInputs.clear()
        }
    }

    suspend fun tryStartJob(input: I): Boolean {
        val status =
            mutex.withLock {
                if (containsInput(pendingInputs, input)) {
                    PsnLog.warn(logTag, "no need to run repeat polling: $input")
                    false
                } else {
                    pendingInputs += input
                    true
                }
            }

        // Runs without the mutex held, so stop can take the mutex and cancel this job meanwhile.
        if (status) {
            runPolling(input)
        }

        return status
    }

    /**
     * Open so subclasses can change how a duplicate input is detected.
     */
    open fun containsInput(jobs: CopyOnWriteArrayList<I>, input: I) = input in jobs
}
