/*
 * Runs job scheduling and cancellation through JobDispatcher's factory asynchronously and reports
 * the outcome through callbacks. Both methods launch on one coroutine scope, which is built on
 * first use from SchedulerDispatcher's dispatcher. The callbacks therefore run on that dispatcher
 * rather than on the caller's thread, and both methods return before the work finishes.
 */
package com.oplus.persona.business.engine.core.task.manager

import com.oplus.persona.ability.dispatcher.job.JobDispatcher
import com.oplus.persona.ability.dispatcher.job.data.JobParams
import com.oplus.persona.ability.dispatcher.scheduler.SchedulerDispatcher
import com.oplus.persona.common.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JobManagerDelegate {

    private val scopeLazy = lazy {
        CoroutineScope(SchedulerDispatcher.getInstance().dispatcher)
    }

    fun scheduleJob(
        params: JobParams,
        onSuccess: (Int) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        Logger.debug(TAG, "scheduleJob param is $params")
        getScope().launch {
            // runCatching also wraps onSuccess, so an exception thrown by the success callback is
            // logged and passed to onError as well.
            runCatching {
                val id = withContext(getScope().coroutineContext) {
                    JobDispatcher.getFactory()
                        .schedule(params)
                }
                onSuccess.invoke(id)
            }.getOrElse {
                Logger.error(TAG, "scheduleJob, but has error: ${it.message}")
                onError.invoke(it)
            }
        }
    }

    fun cancelJob(
        jobId: Int,
        onSuccess: (Int) -> Unit = {},
        onError: (Throwable) -> Unit = {},
    ) {
        getScope().launch {
            runCatching {
                withContext(getScope().coroutineContext) {
                    JobDispatcher.getFactory()
                        .cancel(jobId)
                }
                // Passes back the caller's jobId, since the result of cancel is not used.
                onSuccess.invoke(jobId)
            }.getOrElse {
                Logger.debug(TAG, "cancelJob, but has error: ${it.message}")
                onError.invoke(it)
            }
        }
    }

    private fun getScope(): CoroutineScope = scopeLazy.value

    companion object {
        private const val TAG = "ai.engine.business.JobManagerDelegate"
    }
}
