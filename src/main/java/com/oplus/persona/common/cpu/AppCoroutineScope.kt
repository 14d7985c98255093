/*
 * Application-wide coroutine scope that runs on Dispatchers.Default and uses the shared logging
 * exception handler.
 */
package com.oplus.persona.common.cpu

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

object AppCoroutineScope : CoroutineScope {
    /**
     * The getter builds a new SupervisorJob on each access, so separate launches do not share a
     * parent job.
     */
    override val coroutineContext: CoroutineContext
        get() =
            CoroutineName("AppScope") +
                CpuDispatchers.getDefaultDispatcher(Dispatchers) +
                CpuDispatchers.getExceptionHandler() +
                SupervisorJob()
}
