/*
 * Holds log flags read from system properties and reacts when the "log_switch_type" system setting
 * changes. Most flags are read once, when the object is first used. Only assertPanicEnabled is
 * rewritten later, by refreshDebugSwitch, which also pushes the new value into PsnLog. Changes are
 * received only after observeLogSwitchChange has been called with a context.
 */
package com.oplus.persona.common.log

import android.content.Context
import android.database.ContentObserver
import android.provider.Settings
import com.oplus.persona.common.mmkv.CommonMmkv
import com.oplus.persona.common.os.SystemPropertiesWrapper

object LogSwitch {

    val instance: LogSwitch get() = this

    /**
     * Lazy, so the property is read once on first access; later changes to it are not seen.
     */
    val debugEnv by lazy { SystemPropertiesWrapper.getInt("debug.persona.env", 0) }


    @JvmField
    val roSecure = SystemPropertiesWrapper.getInt("ro.secure", 1)

    @JvmField
    val verboseEnabled =
        SystemPropertiesWrapper.getBoolean("debug.persona.log.verbose", false)

    @JvmField
    var assertPanicEnabled =
        SystemPropertiesWrapper.getBoolean("persist.sys.assert.panic", false)

    @JvmField
    val alwaysOnEnabled =
        SystemPropertiesWrapper.getBoolean("persist.sys.alwayson.enable", false)

    private val logSwitchUri by lazy { Settings.System.getUriFor("log_switch_type") }

    /**
     * With a null Handler, onChange is delivered on a binder thread rather than a looper thread.
     */
    private val observer by lazy { LogSwitchObserver() }

    private class LogSwitchObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            refreshDebugSwitch()
        }
    }

    fun isDebugEnabled(): Boolean {
        // True if the property equals 1 or the MMKV flag is set. The MMKV value is read on every
        // call, so toggling it takes effect at once.
        return debugEnv == 1 || CommonMmkv.mmkv.getBoolean("debug.persona.env", false)
    }


    fun observeLogSwitchChange(context: Context) {
        try {
            // Only the exact URI is watched, not its descendants. A failed registration is logged
            // and does not throw.
            context.contentResolver.registerContentObserver(logSwitchUri, false, observer)
        } catch (ex: Throwable) {
            PsnLog.error("AProperty", "observeLogSwitchChange error: $ex")
        }
    }

    fun logSdkVersion() {
        PsnLog.info("AProperty", "current persona sdk version is 1.5.0-beta560b6d3")
    }

    /**
     * PsnLog copied this flag when it was first loaded, so the new value must be pushed into it
     * explicitly.
     */
    fun refreshDebugSwitch() {
        assertPanicEnabled =
            SystemPropertiesWrapper.getBoolean("persist.sys.assert.panic", false)
        PsnLog.setPanicEnabled(assertPanicEnabled)

        PsnLog.infoLazy("AProperty") {
            "[refreshDebugSwitch] isDebug = $assertPanicEnabled"
        }
    }
}
