/*
 * Sets up process-wide services when the provider initializes: the app context, key-value storage
 * and logging, dependency bindings, AI engines, DMP data and tracking. onInitialize fixes the
 * order, so the context holder and storage are ready before the modules register their bindings.
 * The bindings are also in place before initEngines reads Injector.lazyInstances. initEngines
 * links the injected EngineService registry to every lazily bound BaseAiEngine; if the registry is
 * missing, NullLazy keeps the loop running but skips registration.
 */
package com.oplus.persona.business

import android.content.Context
import android.os.Bundle
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.ability.dataadapt.trace.TraceReporter
import com.oplus.persona.business.engine.core.api.EngineService
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.common.BusinessContentProvider
import com.oplus.persona.business.engine.core.common.ServiceDependencyModule
import com.oplus.persona.business.clean.di.CleanTaskModule
import com.oplus.persona.business.engine.digcardinfo.di.DigCardInfoDiModule
import com.oplus.persona.business.engine.impress.di.ImpressDiModule
import com.oplus.persona.business.engine.portrait.di.PortraitDependencies
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.LogInitializer
import com.oplus.persona.common.utils.ContextUtils
import com.oplus.statistics.OTrackConfig
import com.oplus.statistics.OplusTrack
import com.tencent.mmkv.MMKV

class InitializerProvider : BusinessContentProvider() {

    /**
     * initDataModules runs before initEngines because initEngines only sees what is already in
     * Injector.lazyInstances when it is called.
     */
    override fun onInitialize(context: Context) {
        AppContextHolder.setAppContext(context.applicationContext)
        initStorage(context)
        initDataModules()
        initEngines(context)
        initDmp(context)
        initTracking(context)
    }

    fun initEngines(context: Context) {
        //获取依赖注入的类
        val engineRegistry: Lazy<EngineService<Bundle, Bundle>?> =
            Injector.lazyInstances[EngineService::class to null]?.let { entry ->
                @Suppress("UNCHECKED_CAST")
                entry as Lazy<EngineService<Bundle, Bundle>>
            } ?: kotlin.run {
                Injector.reportError("the class of [" + EngineService::class.simpleName + "] are not injected")
                NullLazy<Nothing>()
            }

        // Selects every lazy entry whose key has BaseAiEngine::class as its first element,
        // whatever the second element is; reading value creates each engine, and an entry that is
        // not a BaseAiEngine makes the cast throw.
        val engines = Injector.lazyInstances
            .filterKeys { key ->
                key.first == BaseAiEngine::class
            }.values.map { entry ->
                entry.value as BaseAiEngine<*, *>
            }
        // Each engine is attached to the context before it is registered, and it is attached even
        // when the registry is missing.
        engines.forEach {
            it.onAttach(context)
            engineRegistry.value?.registerEngine(it.getEngineId(), it)
        }
    }

    fun initStorage(context: Context) {
        MMKV.initialize(context)
        LogInitializer.init()
        ContextUtils.getInstance().init(context)
    }

    fun initTracking(context: Context) {
        OplusTrack.init(context, OTrackConfig.Builder().build())
        TraceReporter.init()
    }

    fun initDataModules() {
        DigCardInfoDiModule.register()
        ImpressDiModule.registerBindings()
        ServiceDependencyModule.registerDependencies()
        PortraitDependencies.registerDependencies()
        CleanTaskModule.register()
    }

    fun initDmp(context: Context) {
        DmpDataWrapper.init(context)
        LogInitializer.init(context)
    }

    // Stand-in used when no registry has been injected
    class NullLazy<out T> : Lazy<T?> {
        /**
         * Always null, so the safe call on value in initEngines does nothing.
         */
        override val value: T? = null

        override fun isInitialized(): Boolean = false
    }

}
