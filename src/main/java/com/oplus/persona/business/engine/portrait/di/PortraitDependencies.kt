/*
 * Registers lazy factories for the portrait engine, its bundle converter and its clean task in
 * Injector.lazyInstances, each keyed by an interface class paired with a name. Nothing is built
 * here, because each lazy wrapper calls its private factory only on first access. A key that is
 * already present is kept and only reported, so a repeated call leaves the earlier registrations
 * in place.
 */
package com.oplus.persona.business.engine.portrait.di

import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.portrait.PortraitAiEngine
import com.oplus.persona.business.engine.portrait.data.PortraitRequestConverter
import com.oplus.persona.business.engine.portrait.data.constant.engineName
import com.oplus.persona.business.engine.portrait.repository.PortraitCleanTask
import com.oplus.persona.common.di.Injector

/**
 * 画像引擎依赖注入
 */
object PortraitDependencies {

    private fun createAiEngine(): BaseAiEngine<*, *> {
        return PortraitAiEngine()
    }

    private fun createDataConverter(): BundleConverter<*, *> {
        return PortraitRequestConverter()
    }

    private fun createCleanTask(): CleanTask {
        return PortraitCleanTask()
    }

    /**
     * 注册引擎、数据转换器和清理任务，同一类型与名称已注入时只记录错误
     */
    fun registerDependencies() {
        // The key pairs the base class BaseAiEngine, not PortraitAiEngine, with engineName, so any
        // lookup must use that same class and name.
        val enginePair = BaseAiEngine::class to engineName
        if (Injector.lazyInstances[enginePair] != null) {
            Injector.reportError("Object of the same class [${BaseAiEngine::class.simpleName}] type are injected")
        } else {
            Injector.lazyInstances[enginePair] = lazy { createAiEngine() }
        }
        val converterPair = BundleConverter::class to engineName
        if (Injector.lazyInstances[converterPair] != null) {
            Injector.reportError("Object of the same class [${BundleConverter::class.simpleName}] type are injected")
        } else {
            Injector.lazyInstances[converterPair] = lazy { createDataConverter() }
        }
        // This key uses a literal name that equals PortraitCleanTask.name, not engineName.
        val cleanTaskPair = CleanTask::class to "CleanLocalPortraitTask"
        if (Injector.lazyInstances[cleanTaskPair] != null) {
            Injector.reportError("Object of the same class [${CleanTask::class.simpleName}] type are injected")
            return
        }
        Injector.lazyInstances[cleanTaskPair] = lazy {
            createCleanTask()
        }
    }

}
