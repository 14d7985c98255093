/*
 * Holds one single-thread dispatcher for the whole process, shared through
 * getSingleThreadDispatcher.
 */
package com.oplus.persona.ability.dispatcher.scheduler

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The persona coroutine dispatchers
 */
private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
    Thread(r, "persona-${System.currentTimeMillis()}")
}.asCoroutineDispatcher()

fun getSingleThreadDispatcher(): ExecutorCoroutineDispatcher {
    return dispatcher
}
