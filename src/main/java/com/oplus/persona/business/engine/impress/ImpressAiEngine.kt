/*
 * Runs the AI impress engine on top of BaseAiEngine, turning ImpressAccessAggregate inputs into
 * AIImpressData. Updates go to the inherited updateManager on an IO coroutine and are answered at
 * once with empty data. Queries first run real-time handling synchronously, then defer to the base
 * query. The converter and history store come from Injector's lazy registry, keyed by type and
 * engine id.
 */
package com.oplus.persona.business.engine.impress

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.ability.dispatcher.scheduler.SingleThreadDispatcherProvider
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryRepository
import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.impress.data.behavior.ImpressAccessAggregate
import com.oplus.persona.business.engine.impress.data.model.AIImpressData
import com.oplus.persona.business.engine.impress.processor.pretreat.RealTimeQueryHandler
import com.oplus.persona.business.engine.impress.processor.pretreat.RequestParseProcessor
import com.oplus.persona.business.engine.impress.processor.request.RequestExecuteProcessor
import com.oplus.persona.business.engine.impress.processor.result.ResultHandleProcessor
import com.oplus.persona.common.di.Injector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@ProcessRestricted(processName = "com.oplus.dmp:persona")
class ImpressAiEngine : BaseAiEngine<ImpressAccessAggregate, AIImpressData>() {

    /**
     * Built on first use from the updateManager inherited from the base engine, and keeps that
     * reference for the handler's lifetime.
     */
    private val queryHandler: RealTimeQueryHandler by lazy {
        RealTimeQueryHandler(
            updateManager
        )
    }

    /**
     * Starts a new IO-dispatcher coroutine and returns without waiting for it. The returned
     * success therefore always carries empty data, and nothing thrown inside execute reaches this
     * Result.
     */
    override fun update(input: ImpressAccessAggregate): Result<AIImpressData> {
        CoroutineScope(IoDispatcherProvider.getInstance().getCoroutineContext()).launch {
            this@ImpressAiEngine.updateManager.execute(input)  // 触发数据处理
        }
        return Result.success(AIImpressData.createEmpty())
    }


    override fun getEngineId(): String = EngineType.AI_IMPRESS_ENGINE.engineId

    @Suppress("UNCHECKED_CAST")
    override fun createConverter(): BundleConverter<ImpressAccessAggregate, AIImpressData> {
        val name = getEngineId()
        // Registrations are looked up per engine id, so the key pairs the requested type with this
        // engine's id.
        val key = BundleConverter::class to name
        // 未注入时回退为返回 null 的 Lazy
        val lazy: Lazy<BundleConverter<ImpressAccessAggregate, AIImpressData>?> =
            if (Injector.lazyInstances[key] == null) {
                Injector.reportError("the class of [" + BundleConverter::class.simpleName + "] are not injected")
                UninjectedConverterLazy()
            } else {
                Injector.lazyInstances[key] as Lazy<BundleConverter<ImpressAccessAggregate, AIImpressData>?>
            }
        // A registered Lazy yields the injected converter. The fallback's value is null, so after
        // the error is reported the non-null assertion throws NullPointerException.
        return lazy.value!!
    }

    @Suppress("UNCHECKED_CAST")
    override fun createModel(): HistoryStore<ImpressAccessAggregate, AIImpressData> {
        val name = getEngineId()
        val key = HistoryStore::class to name
        // 未注入时回退为返回 null 的 Lazy
        val lazy: Lazy<HistoryStore<ImpressAccessAggregate, AIImpressData>?> =
            if (Injector.lazyInstances[key] == null) {
                Injector.reportError("the class of [" + HistoryStore::class.simpleName + "] are not injected")
                UninjectedModelLazy()
            } else {
                Injector.lazyInstances[key] as Lazy<HistoryStore<ImpressAccessAggregate, AIImpressData>?>
            }
        // Same lookup as createConverter, keyed by HistoryStore. The fallback path also ends with
        // the non-null assertion throwing.
        return lazy.value!!
    }

    /**
     * Each call builds a fresh repository, a single-thread dispatcher provider and new processor
     * instances, listed as parse, execute, then result handling.
     */
    override fun buildTaskEntity(): TaskEntity<ImpressAccessAggregate, AIImpressData> {
        return TaskEntity(
            getEngineId(),
            TaskHistoryRepository(),
            SingleThreadDispatcherProvider(),
            listOf(
                RequestParseProcessor(),
                RequestExecuteProcessor(),
                ResultHandleProcessor()
            )
        )
    }

    override fun query(input: ImpressAccessAggregate): Result<AIImpressData> {
        // runBlocking holds the calling thread until real-time handling finishes, so it completes
        // before the base query starts. Its own return value is discarded.
        runBlocking { queryHandler.handleRealTimeQuery(input) }
        return super.query(input)
    }

    /**
     * Fallback used when no converter is injected: every read of value gives null, and it never
     * reports itself initialized.
     */
    class UninjectedConverterLazy : Lazy<BundleConverter<ImpressAccessAggregate, AIImpressData>?> {
        override val value: BundleConverter<ImpressAccessAggregate, AIImpressData>?
            get() = null

        override fun isInitialized(): Boolean {
            return false
        }
    }

    class UninjectedModelLazy : Lazy<HistoryStore<ImpressAccessAggregate, AIImpressData>?> {
        override val value: HistoryStore<ImpressAccessAggregate, AIImpressData>?
            get() = null

        override fun isInitialized(): Boolean {
            return false
        }
    }
}
