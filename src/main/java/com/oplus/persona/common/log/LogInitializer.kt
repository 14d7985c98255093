package com.oplus.persona.common.log

import android.content.Context

/** Starts the log switches: the sdk version line, then the watch on the log_switch_type setting. */
object LogInitializer {
    fun init() = LogSwitch.logSdkVersion()

    fun init(context: Context) = LogSwitch.observeLogSwitchChange(context)
}
