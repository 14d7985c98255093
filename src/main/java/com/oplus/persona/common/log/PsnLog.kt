package com.oplus.persona.common.log

import android.util.Log

/**
 * @Description dedicated for a proper log
 */
object PsnLog {

    /**
     * Every tag gets this prefix; a null tag becomes "PSN-null".
     */
    private const val TAG_PREFIX = "PSN-"

    /**
     * Copied once at init; later updates arrive only through setPanicEnabled.
     */
    @JvmField
    var panicEnabled = LogSwitch.assertPanicEnabled

    @JvmField
    var verboseEnabled = LogSwitch.verboseEnabled

    fun info(tag: String?, msg: String) {
        Log.i(TAG_PREFIX + tag, msg)
    }

    /**
     * The lambda runs on every call, since info is not gated; a null lambda logs an empty message.
     */
    fun infoLazy(tag: String?, runToString: (() -> String)?) {
        Log.i(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun debug(tag: String?, msg: String, tr: Throwable? = null) {
        if (!panicEnabled) return
        Log.d(TAG_PREFIX + tag, msg, tr)
    }

    /**
     * Unlike the info, warn and error variants, the lambda runs only when panicEnabled is set.
     */
    fun debugLazy(tag: String?, runToString: (() -> String)?) {
        if (!panicEnabled) return
        Log.d(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun error(tag: String?, msg: String) {
        Log.e(TAG_PREFIX + tag, msg)
    }

    fun errorWithThrowable(tag: String?, msg: String, tr: Throwable?) {
        Log.e(TAG_PREFIX + tag, msg, tr)
    }

    fun errorLazy(tag: String?, runToString: (() -> String)?) {
        Log.e(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun warn(tag: String?, msg: String) {
        Log.w(TAG_PREFIX + tag, msg)
    }

    fun warnWithThrowable(tag: String?, msg: String, tr: Throwable?) {
        Log.w(TAG_PREFIX + tag, msg, tr)
    }

    fun warnLazy(tag: String?, runToString: (() -> String)?) {
        Log.w(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun traceNoop(
        tag: String?,
        msg: String,
        tr: Throwable? = null
    ) {
        // no-op
    }

    fun verbose(tag: String?, msg: String) {
        // Requires both the verbose property and panic mode.
        if (!verboseEnabled || !panicEnabled) return
        Log.v(TAG_PREFIX + tag, msg)
    }

    fun setPanicEnabled(enabled: Boolean) {
        panicEnabled = enabled
    }

}
