/*
 * Generates a user persona in two stages. A callback-based generation request is turned into a
 * suspend call that yields a poll id. That id is saved in the background and also used to poll for
 * the finished persona. Generation runs on the caller's context, while polling switches to the
 * DispatcherHub dispatcher. If the poller is null, no polling happens and the result is null; if
 * the store is null, the id is simply not saved.
 */
package com.oplus.persona.business.engine.userportrait.processor.algorithm.handler

import com.oplus.persona.ability.algorithm.genpersonaability.GenPersonaAbilityService
import com.oplus.persona.ability.algorithm.genpersonaability.GenPersonaCallback
import com.oplus.persona.ability.algorithm.genpersonaability.data.GenType
import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.ability.algorithm.genpersonaability.data.UserPersona
import com.oplus.persona.ability.dispatcher.scheduler.DispatcherHub
import com.oplus.persona.ability.dispatcher.scheduler.polling.AbsPoller
import com.oplus.persona.business.engine.core.data.model.DataModel
import com.oplus.persona.common.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GenPersonaAbilityHandler(private val poller: AbsPoller<String, UserPersona>?, private val pollIdStore: DataModel<String, String>?) {

    suspend fun generatePersona(sourceData: List<SourceData>, context: CoroutineContext): UserPersona? {
        return withContext(context) {
            Logger.info("ai.engine.business.user.portrait.$TAG", "start to get pollId...")
            // Suspends until the service calls onSuccess or onError. On error the continuation
            // resumes with a failure, so the Exception is thrown out of generatePersona instead of
            // returning null.
            val pollId = suspendCoroutine<String?> { continuation ->
                val genPersonaAbilityService = GenPersonaAbilityService()
                // Each call sends a fresh random request id, so repeated calls are never tied to
                // one another.
                val requestId = UUID.randomUUID().toString()
                genPersonaAbilityService.generate(
                    requestId,
                    GenType.TYPE_FULL_GEN,
                    sourceData,
                    object : GenPersonaCallback {
                        override fun onSuccess(pollId: String) {
                            Logger.info(
                                "ai.engine.business.user.portrait.$TAG",
                                "genPersona success, and poll id is $pollId"
                            )
                            continuation.resume(pollId)
                        }

                        override fun onError(code: Int, msg: String?) {
                            Logger.error(
                                "ai.engine.business.user.portrait.$TAG",
                                "genPersona error, and code is $code  msg:$msg"
                            )
                            val result = Result.failure<String?>(Exception("Error generating persona: $code, $msg"))
                            continuation.resumeWith(result)
                        }
                    })
            } ?: return@withContext null
            // The save is launched and not awaited, so polling can start before the id is stored.
            updatePollId(context, pollId)
            fetchPersonaByPolling(pollId)
        }
    }

    suspend fun fetchPersonaByPolling(pollingId: String): UserPersona? {
        Logger.info("ai.engine.business.user.portrait.$TAG", "startPollingToGetUserPortrait: $pollingId")
        // Waits for polling to finish on the hub dispatcher; the result is read only afterwards,
        // back on the caller's context.
        withContext(DispatcherHub.getAccess().dispatcher) { poller?.poll(pollingId) }
        return poller?.result()
    }

    /**
     * The scope is built from the caller's context, so a Job in that context also governs this
     * write; cancelling it can drop the save.
     */
    private fun updatePollId(context: CoroutineContext, pollId: String) {
        CoroutineScope(context).launch {
            Logger.info("ai.engine.business.user.portrait.$TAG", "updatePollId, and pollId is $pollId")
            // A fixed key is used, so every successful generation overwrites the previously stored
            // poll id.
            pollIdStore?.put("user_portrait_poll_id", pollId)
        }
    }

    companion object {
        private const val TAG = "GenPersonaAbilityHandler"
    }
}
