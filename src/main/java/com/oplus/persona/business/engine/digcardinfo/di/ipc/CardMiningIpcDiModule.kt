/*
 * Registers the card datamining event processor with Injector as a lazy entry keyed by
 * EventProcessor paired with the engine id; a repeat registration reports an error and leaves the
 * first entry in place.
 */
package com.oplus.persona.business.engine.digcardinfo.di.ipc

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.EventProcessor
import com.oplus.persona.business.engine.digcardinfo.ipc.client.CardDataMiningEventProcessor
import com.oplus.persona.common.di.Injector

internal object CardMiningIpcDiModule {
    fun register() {
        // 按 (类型, 引擎名) 懒加载注册，重复注入时报错
        val processorKey = EventProcessor::class to EngineType.CARD_DATAMINING_ENGINE.engineId
        if (Injector.lazyInstances[processorKey] != null) {
            Injector.reportError("Object of the same class [${EventProcessor::class.simpleName}] type are injected")
        } else {
            Injector.lazyInstances[processorKey] = lazy { createProcessor() }
        }
    }

    /**
     * Runs only when the lazy entry is first read, not during register.
     */
    private fun createProcessor(): EventProcessor {
        return CardDataMiningEventProcessor()
    }
}
