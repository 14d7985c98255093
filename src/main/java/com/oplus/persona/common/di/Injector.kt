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
     * Keyed by class plus an optional string name, so one class can hold several lazily built instances.
     */
    val lazyInstances = ConcurrentHashMap<Pair<KClass<*>, String?>, Lazy<*>>()

    val instance: Injector get() = this

    /**
     * Property delegate for the instance registered under T and name; null when none is registered.
     */
    inline fun <reified T : Any> injectSingle(name: String? = null): Lazy<T?> = lazy {
        val entry = lazyInstances[T::class to name]
        if (entry == null) reportError("the class of [${T::class.simpleName}] are not injected")
        entry?.value as? T
    }
}

/** The injector under the names other callers use: one object. */
typealias DI = Injector

typealias DependencyInjector = Injector
