/*
 * Base for event processors that register the names in eventKeys and keep values in an injected
 * event KeyValueStore. readValue returns null and writeValue returns false when no repository is
 * registered, so subclasses see missing data instead of an error. Every instance checks its
 * running process when constructed.
 */
package com.oplus.persona.business.engine.core.ipc.client.event

import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.BaseEventProcessor
import com.oplus.persona.ability.dispatcher.multiprocess.event.repository.KeyValueStore as EventRepository
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessContextVerifier
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.di.Injector

abstract class PersistentEventProcessor : BaseEventProcessor() {
    abstract val eventKeys: List<String>

    override val eventNames: List<String>
        get() = eventKeys

    // Injected repository; falls back to an empty lazy when nothing is registered
    private val eventRepository: EventRepository? by run {
        // Looked up with a null qualifier, unlike the business stores keyed by "persona_business".
        val key = EventRepository::class to null
        if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${EventRepository::class.simpleName}] are not injected")
            object : Lazy<EventRepository?> {
                override val value: EventRepository?
                    get() = null

                override fun isInitialized(): Boolean = false
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            Injector.lazyInstances[key] as Lazy<EventRepository?>
        }
    }

    protected fun readValue(key: String): Any? = eventRepository?.loadValue(key)

    /**
     * false covers both a failed save and an absent repository.
     */
    protected fun writeValue(key: String, value: Any?): Boolean = eventRepository?.saveValue(key, value) ?: false

    /**
     * Runs during base construction, before subclass properties are initialized; this::class.java
     * still gives the concrete subclass.
     */
    init {
        ProcessContextVerifier().verifyRunningProcess(
            context = AppContextHolder.appContext,
            currentClass = this::class.java
        )
    }
}
