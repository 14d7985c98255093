/*
 * Exposes AppLog.enableLog as a mutable Kotlin property reference whose setter also switches
 * AppLog.logLevel between VERBOSE and WARN.
 */
package com.oplus.filemanager.simulateclick

import android.util.Log
import kotlin.jvm.internal.MutablePropertyReference0Impl

class LogEnabledProperty :
    MutablePropertyReference0Impl(AppLog, AppLog::class.java, "enableLog", "getEnableLog()Z", 0) {
    override fun get() = AppLog.enableLog

    override fun set(value: Any?) {
        AppLog.enableLog = value as Boolean
        AppLog.logLevel = if (AppLog.enableLog) Log.VERBOSE else Log.WARN
    }
}
