/*
 * Polls an impress job until it finishes. poll builds a PollImpressRequest from the transfer data
 * and its pollId, sends it through PollImpressExecutor, and wraps either the response or any
 * thrown error in an ImpressResult. The other overrides supply the AbsPoller hooks: isFinished
 * decides from a result whether to stop, shouldRetry answers for a thrown error, and containsInput
 * detects a queued job with the same pollId.
 */
package com.oplus.persona.business.engine.impress.processor.request.polling

import com.oplus.persona.ability.algorithm.impress.exception.ImpressRequestResultException
import com.oplus.persona.ability.algorithm.impress.executor.PollImpressExecutor
import com.oplus.persona.ability.algorithm.impress.request.ImpressResult
import com.oplus.persona.ability.algorithm.impress.request.query.data.PollImpressRequest
import com.oplus.persona.ability.algorithm.impress.response.poll.PollImpressResult
import com.oplus.persona.ability.dispatcher.scheduler.polling.AbsPoller
import com.oplus.persona.ability.dispatcher.scheduler.polling.PollingConfig
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.CopyOnWriteArrayList

internal class UpdateRequestPoller : AbsPoller<RequestTransferData, Any?>(
    PollingConfig(1000L, 70, BackoffStrategy())
) {

    override suspend fun poll(input: RequestTransferData): Any? {
        // A missing pollId throws before the try block, so it reaches the caller as an exception
        // rather than as an ImpressResult.Error.
        val pollId: String = input.updateData.pollId ?: run {
            PsnLog.e(TAG, "Required pollId is null in updateData for userToken: ${input.userId}")
            throw IllegalStateException("pollId is required but was null")
        }
        return try {
            val request = PollImpressRequest(
                input.requestID,
                input.userId,
                input.userToken,
                input.accountDeviceId,
                input.appPackageName,
                pollId
            )
            val result = PollImpressExecutor().sendRequest(request)
            ImpressResult.Success(result)
        } catch (throwable: Throwable) {
            // Any throwable from building or sending the request is logged and returned as
            // ImpressResult.Error, so poll returns normally with an error value.
            PsnLog.e(TAG, "execute has exception", throwable)
            return ImpressResult.Error(throwable)
        }
    }

    override fun isFinished(result: Any?): Boolean {
        // A switch value of -1 ends polling right away
        if (EngineConfigManager.getAppSwitchValue() == -1) {
            return true
        }

        // Success stops only when its data is a PollImpressResult with status "COMPLETED". Other
        // data makes the safe call yield null, which is not equal, so polling goes on. Error stops
        // only for an ImpressRequestResultException, and any other exception returns false.
        return when (result) {
            is ImpressResult.Success -> (result.data as? PollImpressResult)
                ?.apply { PsnLog.d(TAG) { "onResult polling state is ${status}" } }
                ?.status == "COMPLETED"
            is ImpressResult.Error -> {
                PsnLog.e(TAG, "interrupt polling because of error")
                result.exception is ImpressRequestResultException
            }
            else -> {
                PsnLog.e(TAG, "checkPollFinish result is not ImpressResult")
                false
            }

        }
    }

    /**
     * Jobs match by pollId alone, so two inputs whose pollIds are both null also count as a
     * repeat. apply logs a warning and returns the Boolean unchanged.
     */
    override fun containsInput(
        jobs: CopyOnWriteArrayList<RequestTransferData>,
        input: RequestTransferData
    ): Boolean = jobs.any { it.updateData.pollId == input.updateData.pollId }.apply {
        if (this) {
            PsnLog.w(TAG) {
                "Repeat job found for user id: ${input.userId}, pollId: ${input.updateData.pollId}"
            }
        }
    }

    /**
     * Every error is reported as retryable after its message is logged.
     */
    override fun shouldRetry(e: Throwable): Boolean {
        PsnLog.e(TAG, "onError error message is ${e.message}")
        return true
    }

    companion object {
        private const val TAG: String = "ai.engine.business.impress.UpdateRequestPoller"
    }
}
