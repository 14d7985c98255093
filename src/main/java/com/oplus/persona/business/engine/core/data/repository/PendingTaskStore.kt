/*
 * Looks up job callbacks by integer id in a concurrent map, logging each lookup. A lookup for an
 * id with no entry returns null, and the concurrent map lets ids be looked up from any thread.
 */
package com.oplus.persona.business.engine.core.data.repository

import com.oplus.persona.ability.dispatcher.job.data.JobTaskProvider
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.ConcurrentHashMap

class PendingTaskStore : JobTaskProvider {
    private val pendingJobs = ConcurrentHashMap<Int, () -> Unit>()
    override fun get(jobId: Int): (() -> Unit)? {
        PsnLog.debug(TAG, "get job, id is $jobId")
        // A missing id yields null, not an exception.
        return pendingJobs[jobId]
    }

    companion object {
        private const val TAG = "ai.engine.business.PendingTasks"
    }
}
