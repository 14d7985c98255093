/*
 * Watches one Settings.System key and pushes its current value to a callback each time the setting
 * changes. register subscribes this observer to the key's URI, and onChange reads the value
 * through readValue, which chooses a Settings getter from the runtime type of defaultValue. The
 * context is held weakly, so once it is gone register does nothing and readValue falls back to
 * defaultValue.
 */
package com.oplus.oss.common.utils

import android.content.Context
import android.database.ContentObserver
import android.provider.Settings
import java.lang.ref.WeakReference

@Suppress("SameParameterValue")
class SettingObserver<T>(
    context: Context,
    private val key: String,
    private val defaultValue: T,
    private val callback: (androidx.core.util.Consumer<T>)?,
) :
    ContentObserver(null) {

    private var contextRef: WeakReference<Context> = WeakReference(context)

    @Suppress("UNCHECKED_CAST")
    private fun readValue(): T {
        if (contextRef.get() != null) {
            when (defaultValue) {
                is Int -> {
                    contextRef.get()?.let {
                        return Settings.System.getInt(it.contentResolver, key, defaultValue) as T
                    }
                }

                is String -> {
                    contextRef.get()?.let {
                        return Settings.System.getString(it.contentResolver, key) as T
                    }
                }

                is Boolean -> {
                    contextRef.get()?.let {
                        return (Settings.System.getInt(it.contentResolver, key) != 0) as T
                    }
                }

                else -> TODO("Unsupported type ${defaultValue!!::class}")
            }
        }
        return defaultValue
    }

    fun register() {
        contextRef.get()?.contentResolver?.let {
            // Passing false means changes to URIs below the key's URI are not reported.
            it.registerContentObserver(Settings.System.getUriFor(key), false, this)
        }
    }

    override fun onChange(selfChange: Boolean) {
        callback?.accept(readValue())
    }
}
