/*
 * Registers a lazily built CleanAccountEventProcessor in Injector under the EventProcessor class
 * paired with a fixed name, so the processor is only created on first use.
 */
package com.oplus.persona.business.clean.ipcclient

import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.EventProcessor
import com.oplus.persona.common.di.Injector

object CleanAccountModule {
    fun registerProcessor() {
        val creator: () -> EventProcessor = { CleanAccountEventProcessor() }
        val key = EventProcessor::class to "CleanAccountEventProcessor"
        // Only one instance may be registered per class and name.
        if (Injector.lazyInstances[key] != null) {
            Injector.reportError("Object of the same class [${EventProcessor::class.simpleName}] type are injected")
            // The earlier registration stays unchanged.
            return
        }
        Injector.lazyInstances[key] = lazy { creator() }
    }
}
