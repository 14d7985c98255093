/*
 * Registers the impress engine's components with the shared Injector as lazy factories keyed by
 * class and qualifier string. registerBindings is the entry point: it pairs each create function
 * with a key, and registerBinding stores a lazy wrapper, so no component is built until the
 * Injector first resolves it. Four bindings use the AI_IMPRESS_ENGINE engine id as qualifier,
 * while the second HistoryStore and both CleanTask bindings use fixed names so their keys do not
 * collide.
 */
package com.oplus.persona.business.engine.impress.di

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.scheduler.polling.AbsPoller
import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.impress.ImpressAiEngine
import com.oplus.persona.business.engine.impress.data.convert.ImpressBundleConverter
import com.oplus.persona.business.engine.impress.data.repository.AIImpressDataRepository
import com.oplus.persona.business.engine.impress.data.repository.CleanCloudImpressPortraitTask
import com.oplus.persona.business.engine.impress.data.repository.CleanLocalImpressTask
import com.oplus.persona.business.engine.impress.data.repository.ImpressProcessorStatusRepository
import com.oplus.persona.business.engine.impress.processor.request.polling.UpdateRequestPoller
import com.oplus.persona.common.di.Injector
import kotlin.reflect.KClass

/**
 * 记忆Engine层内部依赖初始化类
 */
internal object ImpressDiModule {

    fun createAiEngine(): BaseAiEngine<*, *> {
        return ImpressAiEngine()
    }

    fun createConverter(): BundleConverter<*, *> {
        return ImpressBundleConverter()
    }

    fun createDataRepository(): HistoryStore<*, *> {
        return AIImpressDataRepository()
    }

    fun createStatusRepository(): HistoryStore<*, *> {
        return ImpressProcessorStatusRepository()
    }

    fun createUpdatePoller(): AbsPoller<*, *> {
        return UpdateRequestPoller()
    }

    fun createLocalCleanTask(): CleanTask {
        return CleanLocalImpressTask()
    }

    fun createCloudCleanTask(): CleanTask {
        return CleanCloudImpressPortraitTask()
    }

    fun registerBindings() {
        // Bindings that share a class need distinct qualifiers; HistoryStore and CleanTask each
        // appear twice and differ only by the qualifier string.
        val impressType = EngineType.AI_IMPRESS_ENGINE.engineId
        registerBinding(BaseAiEngine::class, { createAiEngine() }, impressType)
        registerBinding(BundleConverter::class, { createConverter() }, impressType)
        registerBinding(HistoryStore::class, { createDataRepository() }, impressType)
        registerBinding(HistoryStore::class, { createStatusRepository() }, "ImpressProcessorStatusRepository")
        registerBinding(AbsPoller::class, { createUpdatePoller() }, impressType)
        registerBinding(CleanTask::class, { createLocalCleanTask() }, "CleanLocalImpressTask")
        registerBinding(CleanTask::class, { createCloudCleanTask() }, "CleanCloudTask")
    }

    // 同一类型与限定名只注入一次，重复注入时上报错误
    private fun registerBinding(clazz: KClass<*>, factory: () -> Any, qualifier: String) {
        val key = clazz to qualifier
        // A second registration for the same pair reports an error and keeps the first factory
        // instead of replacing it. For example, calling registerBindings twice reports seven
        // errors.
        if (Injector.lazyInstances[key] != null) {
            Injector.reportError("Object of the same class [${clazz.simpleName}] type are injected")
        } else {
            // Kotlin's lazy runs the factory at most once, on first access, and caches the
            // instance it returns.
            Injector.lazyInstances[key] = lazy { factory() }
        }
    }
}
