/*
 * Watches two system settings, one read through AppSettings and one through Settings.System, and
 * runs a caller-supplied callback on the main thread when either changes. registerObserver stores
 * the callback and registers one shared ContentObserver for both URIs, and unregisterObserver
 * detaches it. The registered flag means a repeat registration only swaps the callback, and
 * unregistering an instance that never registered does nothing.
 */
package com.oplus.persona.business.engine.config

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.oplus.persona.common.log.PsnLog
import com.oplus.providers.AppSettings

class PersonaSwitchObserver {

    companion object {
        private const val TAG = "PersonaSwitchObserver"
    }

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var registered = false

    /**
     * One observer serves both URIs, so a single unregister call detaches both. onChange reads
     * switchListener when a change arrives, so the latest callback is the one that runs.
     */
    private val contentObserver: ContentObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            switchListener.invoke()
        }
    }

    // No-op until a listener is set by registerObserver
    private var switchListener: () -> Unit = {}

    fun registerObserver(context: Context, onSwitchChanged: () -> Unit) {
        // This is set before the registered check, so a repeat call still replaces the callback.
        switchListener = onSwitchChanged
        if (registered) {
            PsnLog.warn(TAG, "registerPersonaSwitchObserver already registered")
            return
        }

        runCatching {
            context.contentResolver.registerContentObserver(
                AppSettings.System.getUriFor("key_com_oplus_deepthinker"),
                false, contentObserver
            )
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor("oplus.persona.key.app_switch"),
                false, contentObserver
            )
            // This is reached only when both registrations return without throwing.
            registered = true
            PsnLog.debug(TAG, "registerPersonaSwitchObserver registered successfully")
        }.onFailure {
            PsnLog.errorWithThrowable(TAG, "registerPersonaSwitchObserver failed", it)
        }
    }

    fun unregisterObserver(context: Context) {
        if (!registered) {
            return
        }

        runCatching {
            val contentResolver = context.contentResolver
            contentResolver?.unregisterContentObserver(contentObserver)
            registered = false
            PsnLog.debug(TAG, "unregisterPersonaSwitchObserver successfully")
        }.onFailure {
            PsnLog.errorWithThrowable(TAG, "unregisterPersonaSwitchObserver failed", it)
        }
    }
}
