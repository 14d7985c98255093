/*
 * Lazily created shared provider that returns Dispatchers.IO for blocking work.
 */
package com.oplus.persona.ability.dispatcher.scheduler

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class IoDispatcherProvider : CoroutineContextProvider {

    companion object {
        private val lazyInstance = lazy(::createInstance)

        fun getInstance(): IoDispatcherProvider {
            return lazyInstance.value
        }

        private fun createInstance(): IoDispatcherProvider {
            return IoDispatcherProvider()
        }
    }

    /**
     * Narrows the return type to CoroutineDispatcher, so callers need no cast.
     */
    override fun getCoroutineContext(): CoroutineDispatcher {
        return Dispatchers.IO
    }
}
