package com.oplus.persona.business

import android.content.Context
import android.os.Bundle
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.ability.dataadapt.trace.TraceReporter
import com.oplus.persona.business.engine.core.api.EngineRegistry
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.common.BusinessContentProvider
import com.oplus.persona.business.engine.core.common.DispatcherHolder
import com.oplus.persona.business.engine.digcardinfo.di.DigCardInfoModule
import com.oplus.persona.business.engine.impress.di.ImpressModule
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.di.DependencyInjector
import com.oplus.persona.common.log.LogInitializer
import com.oplus.persona.common.utils.ContextUtils
import com.oplus.statistics.OTrackConfig
import com.oplus.statistics.OplusTrack
import com.tencent.mmkv.MMKV

class InitializerProvider : BusinessContentProvider() {

    /**
     * Order matters: the app context is set before any other step, and MMKV is initialized before
     * the data modules and engines start.
     */
    override fun initialize(context: Context) {
        AppContextHolder.setAppContext(context.applicationContext)
        initStorage(context)
        initDataModules()
        initEngines(context)
        initDmp(context)
        initTracking(context)
    }

    fun initEngines(context: Context) {
        //获取依赖注入的类
        val engineRegistry: Lazy<EngineRegistry<Bundle, Bundle>?> =
            DependencyInjector.injected()[EngineRegistry::class to null]?.let { entry ->
                @Suppress("UNCHECKED_CAST")
                entry as Lazy<EngineRegistry<Bundle, Bundle>>
            } ?: kotlin.run {
                // Without a registry the engines are still attached but not registered, since the
                // fallback value is null.
                DependencyInjector.log("the class of [" + EngineRegistry::class.simpleName + "] are not injected")
                NullLazy<Nothing>()
            }

        // Only entries keyed with BaseAiEngine::class are taken; reading value creates each lazy
        // engine, and a value that is not a BaseAiEngine throws ClassCastException.
        val engines = DependencyInjector.injected()
            .filterKeys { key ->
                key.first == BaseAiEngine::class
            }.values.map { entry ->
                entry.value as BaseAiEngine<*, *>
            }
        engines.forEach {
            // Each engine is attached before it is registered, so the registry never holds an
            // unattached engine.
            it.attach(context)
            engineRegistry.value?.register(it.engineId(), it)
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
        DigCardInfoModule.init()
        ImpressModule.init()
        DispatcherHolder.init()
    }

    fun initDmp(context: Context) {
        DmpDataWrapper.init(context)
        LogInitializer.init(context)
    }

    // Stand-in used when no registry has been injected
    class NullLazy<out T> : Lazy<T?> {
        override val value: T? = null

        /**
         * Always false and null, so callers treat the missing registry as never initialized.
         */
        override fun isInitialized(): Boolean = false
    }

}
