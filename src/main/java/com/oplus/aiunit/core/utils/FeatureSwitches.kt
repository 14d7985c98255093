/*
 * Every switch below returns a constant true, whatever the device state.
 */
package com.oplus.aiunit.core.utils

/**
 * 特性开关
 */
object FeatureSwitches {

    @JvmStatic
    fun isSupported() = true

    @JvmStatic
    fun isEnabled(): Boolean = true

    @JvmStatic
    fun isAvailable() = true
}
