package com.oplus.persona.ability.dispatcher.job

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.oplus.persona.ability.dispatcher.job.data.JobParams
import com.oplus.persona.common.context.AppContextHolder

/** Schedules PersonaJobService jobs through the system JobScheduler. */
class JobDispatcher private constructor() {

    private fun scheduler() =
        AppContextHolder.appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /** Returns the job id; throws when the scheduler rejects the job. */
    fun schedule(params: JobParams): Int {
        val info = JobInfo.Builder(params.jobId, ComponentName(AppContextHolder.appContext, PersonaJobService::class.java))
            .setMinimumLatency(params.minLatencyMillis)
            .setRequiresCharging(params.requiresCharging)
            .setExtras(PersistableBundle().apply { putInt("JOB_ID", params.jobId) })
            .build()
        check(scheduler().schedule(info) == JobScheduler.RESULT_SUCCESS) { "schedule job ${params.jobId} failed" }
        return params.jobId
    }

    fun cancel(jobId: Int) = scheduler().cancel(jobId)

    companion object {
        private val dispatcher by lazy { JobDispatcher() }

        fun getFactory(): JobDispatcher = dispatcher
    }
}
