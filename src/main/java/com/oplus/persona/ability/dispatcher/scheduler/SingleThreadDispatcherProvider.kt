/*
 * Lazily created shared provider whose instance owns a private single-thread dispatcher, separate
 * from getSingleThreadDispatcher's.
 */
package com.oplus.persona.ability.dispatcher.scheduler

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class SingleThreadDispatcherProvider : CoroutineContextProvider {

    companion object {
        private val lazyInstance = lazy(::createInstance)

        fun getInstance(): SingleThreadDispatcherProvider {
            return lazyInstance.value
        }

        private fun createInstance(): SingleThreadDispatcherProvider {
            return SingleThreadDispatcherProvider()
        }
    }

    /**
     * Each instance creates its own executor, so only instances obtained through getInstance share
     * one thread.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    override fun getCoroutineContext(): ExecutorCoroutineDispatcher {
        return dispatcher
    }
}
