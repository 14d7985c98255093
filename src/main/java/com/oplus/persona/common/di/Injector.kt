package com.oplus.persona.common.di

import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object Injector {

    fun reportError(message: String) {
        // Throws only outside release builds; release builds just log the error.
        if (!"release".equals("release", true)) {
            error(message)
        }
        PsnLog.error("Injector", "inject instance has error: $message")
    }

    @JvmField
    val factories = ConcurrentHashMap<KClass<*>, (List<*>) -> Any?>()
    /**
     * Keyed by class plus a string name, so one class can hold several lazily built instances.
     */
    val lazyInstances = ConcurrentHashMap<Pair<KClass<*>, String>, Lazy<*>>()
}
