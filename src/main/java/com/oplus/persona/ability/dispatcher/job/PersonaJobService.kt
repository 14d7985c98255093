/*
 * Runs JobScheduler jobs as coroutine tasks. onStartJob looks up a task through the injected
 * JobTaskProvider, records the job in runningJobs, and launches the task on a scope built from the
 * IO dispatcher provider. onStopJob removes the entry from runningJobs, so a coroutine that has
 * not yet started skips its task. Each launched coroutine finishes by calling jobFinished.
 */
package com.oplus.persona.ability.dispatcher.job

import android.annotation.SuppressLint
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.PersistableBundle
import com.oplus.persona.ability.dispatcher.job.data.JobTaskProvider
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@SuppressLint("SpecifyJobSchedulerIdRange")
class PersonaJobService : JobService() {
    companion object{
        private const val TAG = "PersonaJobService"

        private fun createScope() = CoroutineScope(IoDispatcherProvider.getInstance().getCoroutineContext())
    }

    // Resolves to null when no provider has been injected
    private val taskProvider by Injector.injectSingle<JobTaskProvider>()

    /**
     * Maps job id to the parameters of jobs that have started but not yet finished or been
     * stopped; executeTask and onStopJob both write to it from different threads.
     */
    private val runningJobs = ConcurrentHashMap<Int, JobParameters>()

    private val scopeLazy = lazy { createScope() }
    private val scope by scopeLazy

    private fun executeTask(parameters: JobParameters, task: () -> Unit){
        runningJobs[parameters.jobId]=parameters
        scope.launch {
            runCatching {
                // Read again inside the coroutine: if onStopJob already removed this id, the task
                // is skipped, but jobFinished is still called.
                val jobParams = runningJobs[parameters.jobId]
                PsnLog.info(TAG, "executeTask, jobParams is $jobParams")
                if (jobParams != null){
                    task()
                }
            }.onFailure {
                PsnLog.errorWithThrowable(TAG, "executeTask failed, jobId:${parameters.jobId}", it)
            }
            // Two-argument remove drops the entry only if it still maps to these parameters, so a
            // later start that reuses the same id keeps its entry.
            runningJobs.remove(parameters.jobId, parameters)
            // Passing false asks JobScheduler not to reschedule, even when the task threw.
            jobFinished(parameters, false)
        }
    }
    /**
     * The key is the int under JOB_ID in the extras, not params.jobId; a missing key reads as 0.
     */
    private fun findTask(bundle: PersistableBundle) = taskProvider?.get(bundle.getInt("JOB_ID"))

    override fun onStartJob(params: JobParameters): Boolean {
        PsnLog.debug(TAG, "onStartJob, id is ${params.jobId}")
        val bundle = params.extras
        val task = findTask(bundle)
        if (task != null) {
            executeTask(params, task)
            // True keeps the job active until jobFinished is called from the coroutine.
            return true
        }
        PsnLog.warn(TAG, "task is null, jobId is ${params.jobId}")
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        PsnLog.debug(TAG, "onStopJob, id is ${params.jobId}")
        runningJobs.remove(params.jobId)
        // True asks JobScheduler to reschedule; a task that is already running is not cancelled
        // here.
        return true
    }
}
