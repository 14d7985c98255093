/*
 * Coroutine scope on the two-thread small-core pool, with the shared logging handler. Each
 * coroutineContext read builds a new SupervisorJob, so launches share no parent job.
 */
package com.oplus.persona.common.cpu

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

object SmallCpuCoroutineScope : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() =
            CoroutineName("SmallCpuScope") +
                CpuDispatchers.getSmallCoreDispatcher(Dispatchers) +
                CpuDispatchers.getExceptionHandler() +
                SupervisorJob()
}
