/*
 * Lazily created shared provider that returns the coroutine context of SmallCpuCoroutineScope.
 */
package com.oplus.persona.ability.dispatcher.scheduler

import com.oplus.persona.common.cpu.SmallCpuCoroutineScope
import kotlin.coroutines.CoroutineContext

class CpuCoroutineProvider : CoroutineContextProvider {
    companion object {
        /**
         * lazy uses synchronized mode by default, so concurrent first calls still create one
         * instance.
         */
        private val lazyInstance = lazy(::createInstance)

        fun getInstance(): CpuCoroutineProvider {
            return lazyInstance.value
        }

        private fun createInstance(): CpuCoroutineProvider {
            return CpuCoroutineProvider()
        }
    }

    override fun getCoroutineContext(): CoroutineContext {
        return SmallCpuCoroutineScope.coroutineContext
    }
}
