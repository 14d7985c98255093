/*
 * Plugs the card data-mining engine into the shared engine base by supplying its engine id, a
 * converter taken from dependency injection, a task entity with two processors, and a fresh
 * repository model. Creating the engine starts the system load monitor. It also launches the
 * algorithm ability's initialisation on the app coroutine scope, using the engine config found for
 * this engine id. The config is lazy, so the first read inside that coroutine is what triggers the
 * lookup, and later reads reuse the same instance.
 */
package com.oplus.persona.business.engine.digcardinfo

import com.oplus.persona.ability.algorithm.cardrecognize.AlbumCardDataMiningAbility
import com.oplus.persona.ability.algorithm.cardrecognize.CardEntityInfo
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.SingleThreadDispatcherProvider
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryRepository
import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.digcardinfo.data.model.CardDataminingConfig
import com.oplus.persona.business.engine.digcardinfo.data.model.CardDataminingParam
import com.oplus.persona.business.engine.digcardinfo.data.repository.CardEntityInfoRepository
import com.oplus.persona.business.engine.digcardinfo.processor.collector.CardDataCollectorProcessor
import com.oplus.persona.business.engine.digcardinfo.processor.mining.CardDataminingAiProcessor
import com.oplus.persona.common.cpu.AppCoroutineScope
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.monitor.SystemLoadMonitor
import kotlinx.coroutines.launch

@ProcessRestricted(processName = "com.oplus.dmp:persona")
class CardDataminingAiEngine: BaseAiEngine<CardDataminingParam, CardEntityInfo>() {

    /**
     * The lookup calls getEngineId(), which returns a constant, so it is safe to run lazily from
     * the init coroutine.
     */
    private val cardConfig: Lazy<CardDataminingConfig> = lazy {
        CardDataminingConfig(
            engineConfig = EngineConfigManager.findEngineConfig(getEngineId())
        )
    }

    init {
        // 启动系统负载监听
        SystemLoadMonitor.start()

        // 先初始化算法基类
        AppCoroutineScope.launch {
            AlbumCardDataMiningAbility.init(cardConfig.value.engineConfig)
            PsnLog.instance.debug(TAG, "AlbumCardDataMiningAbility init success:${cardConfig.value.engineConfig}")
        }
    }

    override fun getEngineId(): String = EngineType.CARD_DATAMINING_ENGINE.engineId

    override fun createConverter(): BundleConverter<CardDataminingParam, CardEntityInfo> {
        // 从 DI 中获取注入的数据转换器
        val converter: BundleConverter<CardDataminingParam, CardEntityInfo>? by
            Injector.injectSingle<BundleConverter<CardDataminingParam, CardEntityInfo>>(getEngineId())
        // The non-null assertion throws a NullPointerException if no converter is registered under
        // this engine id.
        return converter!!
    }

    override fun buildTaskEntity(): TaskEntity<CardDataminingParam, CardEntityInfo> {
        // The task id reuses the engine id. Work is scheduled on a single-thread dispatcher, and
        // the list puts the collector processor before the mining processor.
        val entity = TaskEntity<CardDataminingParam, CardEntityInfo>(
            taskId = getEngineId(),
            history = TaskHistoryRepository(),
            scheduler = SingleThreadDispatcherProvider.getInstance(),
            processors = listOf(
                CardDataCollectorProcessor(),
                CardDataminingAiProcessor()
            )
        )
        PsnLog.instance.debug(TAG, "buildTaskConfigure...")
        return entity
    }

    /**
     * A new repository is built on each call, so no state is shared between calls.
     */
    override fun createModel(): CardEntityInfoRepository {
        val repository = CardEntityInfoRepository()
        PsnLog.instance.debug(TAG, "buildDateRepository: $repository")
        return repository
    }

    companion object {
        private const val TAG = "CardDataminingAiEngine"
    }
}
