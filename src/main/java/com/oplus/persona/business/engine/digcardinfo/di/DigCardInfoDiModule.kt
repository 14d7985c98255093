/*
 * Registers the card datamining engine's converter, local repository and AI engine with Injector
 * as lazy entries, each keyed by a class paired with the engine id. Registering stores only lazy
 * wrappers; each create function runs on first access to that entry's value. Lookups must use
 * CardEngineLocalRepository itself for the repository, while the converter and engine are keyed by
 * their base types BundleConverter and BaseAiEngine.
 */
package com.oplus.persona.business.engine.digcardinfo.di

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.digcardinfo.CardDataminingAiEngine
import com.oplus.persona.business.engine.digcardinfo.data.converter.CardDataminingConverter
import com.oplus.persona.business.engine.digcardinfo.data.repository.CardEngineLocalRepository
import com.oplus.persona.common.di.Injector

internal object DigCardInfoDiModule {
    /**
     * Each binding is keyed by its class paired with type.engineId. A second registration reports an
     * error and keeps the first binding, so calling register twice yields three errors.
     */
    fun register() {
        val type = EngineType.CARD_DATAMINING_ENGINE
        // 按 (类型, 引擎名) 懒加载注册，重复注入时报错
        val converterKey = BundleConverter::class to type.engineId
        if (Injector.lazyInstances[converterKey] != null) {
            Injector.reportError("Object of the same class [${BundleConverter::class.simpleName}] type are injected")
        } else {
            // Kotlin's lazy is synchronized by default, so concurrent first lookups build a single
            // CardDataminingConverter.
            Injector.lazyInstances[converterKey] = lazy { createConverter() }
        }
        val repositoryKey = CardEngineLocalRepository::class to type.engineId
        if (Injector.lazyInstances[repositoryKey] != null) {
            Injector.reportError("Object of the same class [${CardEngineLocalRepository::class.simpleName}] type are injected")
        } else {
            Injector.lazyInstances[repositoryKey] = lazy { createRepository() }
        }
        val engineKey = BaseAiEngine::class to type.engineId
        if (Injector.lazyInstances[engineKey] != null) {
            Injector.reportError("Object of the same class [${BaseAiEngine::class.simpleName}] type are injected")
        } else {
            Injector.lazyInstances[engineKey] = lazy { createEngine() }
        }
    }

    /**
     * Returns the concrete converter behind the BundleConverter binding; its type arguments are
     * star projections here.
     */
    private fun createConverter(): BundleConverter<*, *> {
        return CardDataminingConverter()
    }

    private fun createRepository(): CardEngineLocalRepository {
        return CardEngineLocalRepository()
    }

    private fun createEngine(): BaseAiEngine<*, *> {
        return CardDataminingAiEngine()
    }

}
