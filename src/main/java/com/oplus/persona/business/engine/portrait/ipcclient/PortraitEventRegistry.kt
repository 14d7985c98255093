/*
 * Registers a lazily built PortraitEventProcessor under the key EventProcessor::class paired with
 * engineName, so the processor is created only when it is first resolved.
 */
package com.oplus.persona.business.engine.portrait.ipcclient

import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.EventProcessor
import com.oplus.persona.business.engine.portrait.data.constant.engineName
import com.oplus.persona.common.di.Injector

/**
 * 事件注册
 */
object PortraitEventRegistry {

    private fun createEventProcessor(): EventProcessor {
        return PortraitEventProcessor()
    }

    /**
     * 注册负责处理Event跨进程调用的处理器
     */
    fun registerEventProcessor() {
        val processorPair = EventProcessor::class to engineName
        // An existing entry for this key is kept: the duplicate only reports an error and returns.
        if (Injector.lazyInstances[processorPair] != null) {
            Injector.reportError("Object of the same class [${EventProcessor::class.simpleName}] type are injected")
            return
        }
        Injector.lazyInstances[processorPair] = lazy { createEventProcessor() }
    }

}
