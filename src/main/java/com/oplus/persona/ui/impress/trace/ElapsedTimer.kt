/*
 * Times one interval: start stores the current wall-clock milliseconds, and stop reports the
 * elapsed duration as an ExposureInfo and clears it.
 */
package com.oplus.persona.ui.impress.trace

import kotlin.ranges.coerceAtLeast

class ElapsedTimer {
    private var startTime: Long? = null

    fun start(): Long {
        val start = System.currentTimeMillis()
        startTime = start
        return start
    }

    fun stop(): ExposureInfo? {
        // Calling stop without a start, or calling it twice, yields null.
        val start = startTime ?: return null
        val end = System.currentTimeMillis()
        startTime = null
        val duration = (end - start).coerceAtLeast(0L)
        return ExposureInfo(duration)
    }
}
