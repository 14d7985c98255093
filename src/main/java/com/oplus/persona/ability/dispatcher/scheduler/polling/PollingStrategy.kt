/*
 * Computes each poll's delay from the zero-based try count and the base interval.
 */
package com.oplus.persona.ability.dispatcher.scheduler.polling

interface PollingStrategy {
    fun computeInterval(
        tryCount: Int,
        baseInterval: Long
    ): Long
}
