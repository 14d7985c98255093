package com.oplus.persona.business.engine.impress.processor.request.polling

import com.oplus.persona.ability.dispatcher.scheduler.polling.PollingStrategy

internal class BackoffStrategy : PollingStrategy {

    /**
     * With a 1000 ms base, attempts 1–8 wait 4000 ms and attempt 9 onward waits 8000 ms.
     */
    override fun computeInterval(attempt: Int, baseIntervalMs: Long): Long {
        // Attempts up to 8 use 4x the base interval, later ones 8x
        val multiplier = if (attempt <= 8) 4 else 8
        return baseIntervalMs * multiplier
    }
}
