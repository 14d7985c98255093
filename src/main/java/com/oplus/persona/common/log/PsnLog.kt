/*
 * Wraps android.util.Log and prefixes every tag with "PSN-". Debug output is gated on
 * panicEnabled, and verbose output on both verboseEnabled and panicEnabled. Info, warn and error
 * output always log. The debug lazy variants check the flag before building the message. The info,
 * warn and error lazy variants always run their lambda. The short aliases at the end all forward
 * to these core methods.
 */
package com.oplus.persona.common.log

import android.util.Log

/**
 * @Description dedicated for a proper log
 */
object PsnLog {

    /**
     * A null tag is concatenated as text, giving the tag "PSN-null".
     */
    private const val TAG_PREFIX = "PSN-"

    /**
     * Starts from LogSwitch's value when this object loads, and is changed afterwards only through
     * setPanicEnabled. It is volatile because refreshDebugSwitch may write it from the observer's
     * thread while other threads log.
     */
    @JvmField
    @Volatile
    var panicEnabled = LogSwitch.assertPanicEnabled

    /**
     * Copied once from LogSwitch at load and never refreshed.
     */
    @JvmField
    var verboseEnabled = LogSwitch.verboseEnabled

    fun info(tag: String?, msg: String) {
        Log.i(TAG_PREFIX + tag, msg)
    }

    /**
     * A null lambda logs an empty message instead of skipping the log call.
     */
    fun infoLazy(tag: String?, runToString: (() -> String)?) {
        Log.i(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun debug(tag: String?, msg: String, tr: Throwable? = null) {
        if (!panicEnabled) return
        Log.d(TAG_PREFIX + tag, msg, tr)
    }

    /**
     * The flag is checked before the lambda runs, so no message string is built while debug
     * logging is off.
     */
    fun debugLazy(tag: String?, runToString: (() -> String)?) {
        if (!panicEnabled) return
        Log.d(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun error(tag: String?, msg: String, tr: Throwable? = null) {
        Log.e(TAG_PREFIX + tag, msg, tr)
    }

    fun errorWithThrowable(tag: String?, msg: String, tr: Throwable?) {
        Log.e(TAG_PREFIX + tag, msg, tr)
    }

    fun errorLazy(tag: String?, runToString: (() -> String)?) {
        Log.e(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    fun warn(tag: String?, msg: String, tr: Throwable? = null) {
        Log.w(TAG_PREFIX + tag, msg, tr)
    }

    fun warnWithThrowable(tag: String?, msg: String, tr: Throwable?) {
        Log.w(TAG_PREFIX + tag, msg, tr)
    }

    fun warnLazy(tag: String?, runToString: (() -> String)?) {
        Log.w(TAG_PREFIX + tag, runToString?.invoke() ?: "")
    }

    /**
     * Discards all of its arguments, whatever the flags are.
     */
    fun traceNoop(
        tag: String?,
        msg: String,
        tr: Throwable? = null
    ) {
        // no-op
    }

    fun verbose(tag: String?, msg: String) {
        // Both flags must be true. For example, verboseEnabled true with panicEnabled false logs
        // nothing.
        if (!verboseEnabled || !panicEnabled) return
        Log.v(TAG_PREFIX + tag, msg)
    }

    fun setPanicEnabled(enabled: Boolean) {
        panicEnabled = enabled
    }

    val instance: PsnLog get() = this

    fun d(tag: String?, msg: String, tr: Throwable? = null) = debug(tag, msg, tr)

    fun d(tag: String?, runToString: () -> String) = debugLazy(tag, runToString)

    fun debug(tag: String?, runToString: () -> String) = debugLazy(tag, runToString)

    fun i(tag: String?, msg: String) = info(tag, msg)

    fun i(tag: String?, runToString: () -> String) = infoLazy(tag, runToString)

    fun info(tag: String?, runToString: () -> String) = infoLazy(tag, runToString)

    fun infoWithLazy(tag: String?, runToString: () -> String) = infoLazy(tag, runToString)

    fun w(tag: String?, msg: String, tr: Throwable? = null) = warn(tag, msg, tr)

    fun w(tag: String?, runToString: () -> String) = warnLazy(tag, runToString)

    /**
     * Routes to errorWithThrowable, which gives the same output as error.
     */
    fun e(tag: String?, msg: String, tr: Throwable? = null) = errorWithThrowable(tag, msg, tr)

    fun eWithThrowable(tag: String?, msg: String, tr: Throwable?) = errorWithThrowable(tag, msg, tr)

    fun logException(tag: String?, msg: String, tr: Throwable?) = errorWithThrowable(tag, msg, tr)

    fun exception(tag: String?, msg: String, tr: Throwable?) = errorWithThrowable(tag, msg, tr)

    fun log(tag: String?, msg: String) = info(tag, msg)

}
