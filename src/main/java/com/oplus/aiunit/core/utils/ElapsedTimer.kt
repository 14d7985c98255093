/*
 * Measures wall-clock milliseconds since a start mark that restart sets; markElapsed and
 * getElapsedTime record the span under the object lock.
 */
package com.oplus.aiunit.core.utils

open class ElapsedTimer(auto: Boolean) {

    @Volatile
    var startTime = 0L
        private set

    @Volatile
    private var elapsedTime = 0L

    init {
        if (auto) {
            restart()
        }
    }

    @Synchronized
    fun restart(): Long {
        elapsedTime = 0L
        startTime = System.currentTimeMillis()
        return startTime
    }

    @Synchronized
    fun markElapsed(): Long {
        val endTime = System.currentTimeMillis()
        elapsedTime = endTime - startTime
        return endTime
    }

    /**
     * Always recomputes the span first, so with auto false and no restart it returns the full
     * current epoch time.
     */
    fun getElapsedTime(): Long {
        markElapsed()
        return elapsedTime
    }
}
