/*
 * Lets a call through only if the interval has passed since the last accepted call; rejected calls
 * leave the shared timestamp unchanged.
 */
package com.oplus.persona.common.ui

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object ClickThrottle {
    private var lastTime = 0L
    @JvmOverloads
    @JvmStatic
    fun isThrottled(timeInterval: Long = 200L): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (kotlin.math.abs(currentTime - lastTime) < timeInterval) {
            true
        } else {
            lastTime = currentTime
            false
        }
    }
}
