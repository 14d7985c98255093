/*
 * Holds callbacks by key in a thread-safe map; notifyObservers runs each one, and adding under an
 * existing key replaces its callback.
 */
package com.oplus.persona.business.engine.config

import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.ConcurrentHashMap

object ConfigRegistry {

    private const val TAG = "RevokeSwitchSubject"

    private val observers = ConcurrentHashMap<String, () -> Unit>()

    fun addObserver(key: String, observer: () -> Unit) {
        observers[key] = observer
    }

    fun notifyObservers() {
        PsnLog.info(TAG, "notifyObservers")
        // The values are copied first, so callbacks added or removed during the loop do not affect
        // this pass.
        val observers = this.observers.values.toList()
        for (observer in observers) {
            // A callback that throws is logged, and the remaining callbacks still run.
            runCatching {
                observer.invoke()
            }.onFailure {
                PsnLog.error(
                    TAG,
                    "notifyObserver error, object:${observer.javaClass.simpleName}, errorMessage: ${it.message}"
                )
            }
        }
    }

    fun removeObserver(key: String) {
        observers.remove(key)
    }
}
