package com.oplus.persona.ability.dispatcher.scheduler

import kotlinx.coroutines.ExecutorCoroutineDispatcher

/** The persona single-thread dispatcher for scheduling work. */
class SchedulerDispatcher private constructor() {
    val dispatcher: ExecutorCoroutineDispatcher get() = getSingleThreadDispatcher()

    companion object {
        private val holder by lazy { SchedulerDispatcher() }

        fun getInstance(): SchedulerDispatcher = holder
    }
}
