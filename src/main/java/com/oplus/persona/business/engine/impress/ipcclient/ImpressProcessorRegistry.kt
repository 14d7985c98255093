/*
 * Registers a lazy factory for ImpressEventProcessor in Injector, keyed by the EventProcessor
 * class paired with the impress engine id, so the processor is created only when that key is first
 * resolved. A second registration for the same key reports an error and leaves the first entry in
 * place.
 */
package com.oplus.persona.business.engine.impress.ipcclient

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.EventProcessor
import com.oplus.persona.common.di.Injector

object ImpressProcessorRegistry {

    fun registerProcessor() {
        val engineId = EngineType.AI_IMPRESS_ENGINE.engineId
        val factory: () -> EventProcessor = { createImpressProcessor() }
        val key = EventProcessor::class to engineId
        // Each class and engine id pair may be injected only once
        if (Injector.lazyInstances[key] != null) {
            Injector.reportError(
                "Object of the same class [" + EventProcessor::class.simpleName + "] type are injected"
            )
            return
        }
        Injector.lazyInstances[key] = lazy { factory() }
    }

    private fun createImpressProcessor(): EventProcessor = ImpressEventProcessor()
}
