/*
 * Handles a polling request by rejecting blank or recently seen pollIds, starting a job on an
 * injected impress-engine poller, and turning the poller's result into RequestResultData. The
 * poller is looked up once through Injector when the handler is built. It is then read lazily on
 * each call. pollTimes stores, for each handler instance, when each pollId was last accepted.
 * Every path that cannot produce a mapped result returns null.
 */
package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.ability.algorithm.impress.exception.ImpressRequestResultException
import com.oplus.persona.ability.algorithm.impress.request.ImpressResult
import com.oplus.persona.ability.algorithm.impress.response.data.ImpressErrorMessages
import com.oplus.persona.ability.algorithm.impress.response.poll.PollImpressResult
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.ability.dispatcher.scheduler.polling.AbsPoller
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.withContext

/**
 * Handler for polling request.
 */
internal class PollingRequestHandler : RequestHandler {
    /**
     * Set at construction; when no poller is injected this is a Lazy whose value is always null,
     * so every request stops at the job-start check.
     */
    private val lazyPoller = createPoller()
    /**
     * Maps each pollId to the epoch-millisecond time hasRecentPollId last accepted it.
     */
    private val pollTimes = mutableMapOf<String, Long>()

    companion object {
        private const val TAG = "ai.engine.business.impress.PollingRequestHandler"
    }

    override suspend fun handle(data: RequestTransferData): RequestResultData? {
        val pollId = data.updateData.pollId
        if (pollId.isNullOrBlank()) {
            PsnLog.warn(TAG, "pollId is null or blank")
            return null
        }
        // The pollId is recorded here before the job starts, so a pollId whose job fails to start
        // is still rejected for the next ten minutes.
        if (hasRecentPollId(pollId)) {
            PsnLog.warn(TAG, "Duplicate pollId $pollId within 10 minutes")
            return null
        }
        // Resolving the lazy poller and starting its job both run on the IO dispatcher; a missing
        // poller counts as not started.
        val jobStarted = withContext(IoDispatcherProvider.getInstance().getCoroutineContext()) {
            val poller = getPoller()
            if (poller == null) false else poller.tryStartJob(data)
        }
        if (!jobStarted) {
            return null
        }
        // Any result that is not an ImpressResult, including null, skips the mapping and ends at
        // the warning and null below.
        val pollResult = getPoller()?.result
        if (pollResult is ImpressResult) {
            PsnLog.debug(TAG) { "handle polling request, result is $pollResult" }
            val resultData = when (pollResult) {
                is ImpressResult.Success -> {
                    val pollImpressResult = pollResult.data as? PollImpressResult
                    // Only a COMPLETED status counts as success; any other or null status, or data
                    // that is not a PollImpressResult, yields a result with the fixed code 3000512
                    // and an empty template.
                    if (pollImpressResult?.status == "COMPLETED") {
                        PsnLog.debug(TAG, "poll request success")
                        // A missing impression list is passed as an empty list, and the request
                        // message is left empty.
                        ImpressionConverter().buildTransferData(
                            userId = data.userId,
                            impressions = pollImpressResult.impressionItems ?: ArrayList(),
                            modifyMemoryRequestMessage = "",
                            modifyMemoryRequestId = data.requestID,
                            taskType = pollImpressResult.taskType,
                        )
                    } else {
                        PsnLog.warn(
                            TAG,
                            "poll request failed, interrupted"
                        )
                        RequestResultData(
                            userId = data.userId,
                            impressionTemplate = "",
                            modifyMemoryRequestId = data.requestID,
                            modifyMemoryRequestMessage = "",
                            code = 3000512
                        )
                    }
                }

                is ImpressResult.Error -> {
                    PsnLog.error(TAG, "poll request failed, interrupted")
                    val exception = pollResult.exception
                    // Only an ImpressRequestResultException carries a code and a resolvable tip;
                    // any other exception yields null, which falls through to the warning below.
                    if (exception is ImpressRequestResultException) {
                        RequestResultData(
                            userId = data.userId,
                            impressionTemplate = "",
                            modifyMemoryRequestId = data.requestID,
                            modifyMemoryRequestMessage = ImpressErrorMessages.resolveErrorTip(exception),
                            code = exception.code
                        )
                    } else {
                        null
                    }
                }
            }
            if (resultData != null) {
                return resultData
            }
        }
        PsnLog.warn(TAG, "Update poller, but poll result is invalid")

        return null
    }

    /**
     * Looks up the injected poller; falls back to a lazy that yields null when none is injected.
     */
    @Suppress("UNCHECKED_CAST")
    private fun createPoller(): Lazy<AbsPoller<RequestTransferData, Any>?> {
        val key = AbsPoller::class to EngineType.AI_IMPRESS_ENGINE.engineId
        if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${AbsPoller::class.simpleName}] are not injected")
            // Fallback whose value is always null and isInitialized always false, so getPoller
            // returns null instead of throwing.
            return object : Lazy<AbsPoller<RequestTransferData, Any>?> {
                override val value: AbsPoller<RequestTransferData, Any>?
                    get() = null

                override fun isInitialized(): Boolean = false
            }
        }
        return Injector.lazyInstances[key] as Lazy<AbsPoller<RequestTransferData, Any>?>
    }

    private fun getPoller() = lazyPoller.value

    /**
     * Returns true, without refreshing the stored time, when the pollId was accepted less than
     * 600000 ms ago; otherwise stores now and returns false. Example: accepted at 0 min, a call at
     * 5 min is rejected and the stored time stays 0; a call at 11 min is accepted and the stored
     * time becomes 11 min.
     */
    private fun hasRecentPollId(pollId: String): Boolean {
        val lastTime = pollTimes[pollId]
        if (lastTime != null) {
            val now = System.currentTimeMillis()
            if (now - lastTime < 10 * 60 * 1000L) {
                return true
            }
        }
        pollTimes[pollId] = System.currentTimeMillis()
        return false
    }
}
