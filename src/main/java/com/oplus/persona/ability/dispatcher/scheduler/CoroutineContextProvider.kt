/*
 * Abstraction that supplies the coroutine context work should run on.
 */
package com.oplus.persona.ability.dispatcher.scheduler

import kotlin.coroutines.CoroutineContext

interface CoroutineContextProvider {
    fun getCoroutineContext(): CoroutineContext
}
