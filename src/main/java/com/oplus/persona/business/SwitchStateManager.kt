/*
 * Keeps two on/off switches in memory, mirrored from device settings: autofill smart suggestion in
 * Settings.Secure and the app switch in Settings.System, where stored 1 means on and any other or
 * missing value means off. Each state is an AtomicBoolean built lazily from the current setting
 * the first time its getter runs. registerObservers attaches ContentObservers that overwrite that
 * same AtomicBoolean when the setting changes and dispatch an EVENT_APP_SWITCH event carrying the
 * setting key and new value. The observers map skips registration when a key already has an
 * observer.
 */
package com.oplus.persona.business

import android.content.ContentResolver
import android.database.ContentObserver
import android.provider.Settings
import com.oplus.persona.ability.dispatcher.multiprocess.event.EventType
import com.oplus.persona.business.ipc.service.OriginalEventDispatcher
import com.oplus.persona.common.context.AppContextHolder
import java.util.concurrent.atomic.AtomicBoolean

object SwitchStateManager {
    // autofill 开关状态，true代表开启，默认关闭
    private val autofillSwitchState by lazy { createAutofillState() }
    /**
     * Renames the JVM getter so it does not clash with the public getAppSwitchState method
     * declared below.
     */
    @get:JvmName("appSwitchStateLazy")
    private val appSwitchState by lazy {
        createAppSwitchState()
    }

    /**
     * With a null Handler, onChange is invoked directly on the thread that delivers the
     * notification instead of being posted to a Looper.
     */
    private class SmartSuggestionObserver(private val resolver: ContentResolver) : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val newValue = Settings.Secure.getInt(resolver,
                "autofill_smart_suggestion_switch_state", 0) == 1
            // If the state was not read yet, this first builds it from the setting and then
            // overwrites it, so all holders of the same AtomicBoolean see the change.
            SwitchStateManager.getAutofillState().set(newValue)
            // Both observers send the same event type; the key in the pair tells listeners which
            // switch changed.
            OriginalEventDispatcher.dispatch(EventType.EVENT_APP_SWITCH,
                "autofill_smart_suggestion_switch_state" to newValue)
        }
    }

    private class AppSwitchObserver(private val resolver: ContentResolver) : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val newValue = Settings.System.getInt(
                resolver,
                "oplus.persona.key.app_switch",
                0
            ) == 1
            SwitchStateManager.getAppSwitchState().set(newValue)
            OriginalEventDispatcher.dispatch(
                EventType.EVENT_APP_SWITCH,
                "oplus.persona.key.app_switch" to newValue
            )
        }
    }

    /**
     * Keyed by setting name; a present key makes the matching register method return early.
     */
    private val observers = mutableMapOf<String, ContentObserver>()

    /**
     * The default 0 covers an absent key, and any stored value other than 1, such as 2, also reads
     * as off.
     */
    private fun createAutofillState(): AtomicBoolean {
        val contentResolver = AppContextHolder.instance.getAppContext().contentResolver
        val autofillSwitchState = Settings.Secure.getInt(
            contentResolver, "autofill_smart_suggestion_switch_state", 0
        ) == 1
        return AtomicBoolean(autofillSwitchState)
    }

    private fun createAppSwitchState(): AtomicBoolean {
        val contentResolver = AppContextHolder.instance.getAppContext().contentResolver
        val switchState = Settings.System.getInt(
            contentResolver, "oplus.persona.key.app_switch", 0
        ) == 1
        return AtomicBoolean(switchState)
    }

    fun getAutofillState(): AtomicBoolean {
        return autofillSwitchState
    }

    fun getAppSwitchState(): AtomicBoolean {
        return appSwitchState
    }

    /**
     * Can be called more than once, since each helper returns early once its key is in observers.
     */
    fun registerObservers() {
        registerAutofillObserver()
        registerAppSwitchObserver()
    }

    fun registerAutofillObserver() {
        if (observers["autofill_smart_suggestion_switch_state"] != null) {
            return
        }

        val contentResolver = AppContextHolder.instance.getAppContext().contentResolver
        val observer = SmartSuggestionObserver(contentResolver)

        // notifyForDescendants is false, so only changes to this exact setting URI trigger the
        // observer.
        contentResolver.registerContentObserver(
                Settings.Secure.getUriFor("autofill_smart_suggestion_switch_state"),
            false, observer)
        observers["autofill_smart_suggestion_switch_state"] = observer
    }

    fun registerAppSwitchObserver() {
        if (observers["oplus.persona.key.app_switch"] != null) {
            return
        }

        val contentResolver = AppContextHolder.instance.getAppContext().contentResolver
        val observer = AppSwitchObserver(contentResolver)

        // Registered against the System table, matching where createAppSwitchState reads this key.
        contentResolver.registerContentObserver(
            Settings.System.getUriFor("oplus.persona.key.app_switch"),
            false,
            observer
        )
        observers["oplus.persona.key.app_switch"] = observer
    }
}
