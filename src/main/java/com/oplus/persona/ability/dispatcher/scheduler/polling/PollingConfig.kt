/*
 * Holds the base interval, try budget and interval strategy for AbsPoller.
 */
package com.oplus.persona.ability.dispatcher.scheduler.polling

data class PollingConfig(
    val intervalMillis: Long,
    val maxCryCount: Int,
    val pollingStrategy: PollingStrategy
)
