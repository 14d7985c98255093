/*
 * A pipeline step that sends a user's source data to the persona-generation service and passes on
 * the poll id that comes back. process calls uploadSourceData on the execution context's
 * dispatcher. That call wraps the callback-based upload in a suspending call, using a random
 * request id and headers built from the user. On success the poll id is also written to the user's
 * portrait storage in a separate coroutine. On error the exception leaves process, and an empty
 * poll id stops the task with a TaskInterceptException.
 */
package com.oplus.persona.business.engine.portrait.algorithm

import android.text.TextUtils
import com.oplus.persona.ability.algorithm.genpersonaability.GenPersonaAbility
import com.oplus.persona.ability.algorithm.genpersonaability.GenPersonaCallback
import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.ability.algorithm.genpersonaability.data.UploadUserDataRequest
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptException
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.portrait.data.AlgorithmTransferData
import com.oplus.persona.business.engine.portrait.data.UploadUserDataTransferData
import com.oplus.persona.business.engine.portrait.data.User
import com.oplus.persona.business.engine.portrait.repository.PortraitStorage
import com.oplus.persona.common.http.GzipHeader
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class AlgorithmProcessor : TaskProcessor<AlgorithmTransferData, UploadUserDataTransferData> {
    companion object {
        private const val TAG = "ai.engine.business.user.portrait.AlgorithmProcessor"
    }

    override val name: String = "run_model_algorithm"
    /**
     * Starts disabled, and the flag is mutable so it can be switched on from outside.
     */
    override var isEnabled: Boolean = false

    override suspend fun process(
        input: AlgorithmTransferData,
        executionContext: TaskExecutionContext
    ): UploadUserDataTransferData {
        PsnLog.debug(TAG, "process input list size is ${input.sourceDataList.size}")
        val pollId = uploadSourceData(
            input.user,
            input.sourceDataList,
            executionContext.dispatcher
        )

        // TextUtils.isEmpty is true for both null and an empty string, so either case stops the
        // task here.
        if (TextUtils.isEmpty(pollId)) {
            throw TaskInterceptException("AlgorithmProcessor: pollId is empty, no need to continue")
        }
        // After the check pollId is non-empty, so the empty default is never used.
        return UploadUserDataTransferData(input, pollId ?: "")
    }

    private suspend fun uploadSourceData(
        user: User,
        sourceDataList: List<SourceData>,
        dispatcher: CoroutineContext
    ): String? {
        return withContext(dispatcher) {
            PsnLog.debug(TAG, "start to get pollId...")
            // suspendCoroutine waits until a callback resumes it: onSuccess yields the poll id,
            // and onError makes this call throw.
            val pollId = suspendCoroutine<String> { continuation ->
                GenPersonaAbility().uploadUserData(
                    UploadUserDataRequest(UUID.randomUUID().toString(), sourceDataList),
                    buildHeaders(user),
                    object : GenPersonaCallback {
                        override fun onSuccess(pollId: String) {
                            PsnLog.debug(
                                TAG,
                                "uploadSourceData success, and poll id is $pollId"
                            )
                            continuation.resume(pollId)
                        }

                        override fun onError(code: Int, msg: String?) {
                            PsnLog.error(
                                TAG,
                                "uploadSourceData error, and code is $code  msg:$msg"
                            )
                            // The code and message go into the exception text, which reaches the
                            // caller of process because nothing here catches it.
                            continuation.resumeWithException(
                                Exception(
                                    "Error generating persona: $code, $msg"
                                )
                            )
                        }
                    })
            }
            // Persist the poll id in the background without delaying the result
            pollId?.let {
                // Launched in a new scope and not joined, so returning the poll id does not wait
                // for the write, and a failed write does not change the result.
                CoroutineScope(dispatcher).launch {
                    PsnLog.debug(
                        TAG,
                        "updatePollId, and pollId is $it"
                    )
                    PortraitStorage.getStore(user.userId)
                        .encode("user_portrait_poll_id", it)
                }
            }
            pollId
        }
    }

    /**
     * GzipHeader.gzipHeader is added as a ready-made key-value pair next to the user's token and
     * device id.
     */
    private fun buildHeaders(user: User): Map<String, String> {
        return mapOf(
            "token" to user.userToken,
            "accountDeviceId" to user.deviceId,
            "appPackage" to "com.oplus.dmp",
            GzipHeader.gzipHeader
        )
    }
}
