/*
 * Decides when the card data mining engine may run and starts its work through buildRequestBundle,
 * driven by events delivered to the consumer from createConsumer. Switch, data-change and
 * pending-task events end in onRequest or onFullScanRequest, which each launch on a shared CPU
 * coroutine scope and return at once. A one-permit semaphore lets only one onRequest run at a
 * time. The same permit is also taken while the dmp process reports it is working, so requests
 * wait until it reports idle. Each request is gated by the app switch, enabled data sources and
 * StrategyHub strategies.
 */
package com.oplus.persona.business.engine.digcardinfo.ipc.client

import android.content.Context
import com.oplus.persona.ability.algorithm.cardrecognize.AlbumCardDataMiningAbility
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.ability.dataadapt.dmp.data.TagNames
import com.oplus.persona.ability.dispatcher.multiprocess.event.Request
import com.oplus.persona.ability.dispatcher.multiprocess.event.consumer.BaseOpEventConsumer
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.CpuCoroutineProvider
import com.oplus.persona.business.SwitchStateManager
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.ipc.client.event.BaseBusinessTaskEventProcessor
import com.oplus.persona.business.engine.digcardinfo.ipc.client.logic.CardMiningDataChangedUseCase
import com.oplus.persona.business.engine.digcardinfo.ipc.client.logic.CardMiningStaticUpdateUseCase
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.strategy.StrategyHub
import com.oplus.persona.common.utils.BatteryUtils
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout

/**
 * 客户端卡片数据挖掘引擎事件处理器
 */
@ProcessRestricted(processName = "com.oplus.dmp:main")
class CardDataMiningEventProcessor : BaseBusinessTaskEventProcessor() {
    companion object {
        private const val TAG = "ai.engine.business.CardDataMiningEventProcessor"
        /**
         * Bounds only the work inside withTimeout in onRequest, not the wait for the semaphore. On
         * expiry the timeout exception is caught and logged, and the finally block still releases
         * the permit.
         */
        private val timeout = 5.minutes
    }

    override val context: Context by lazy { AppContextHolder.instance.appContext }

    override val taskKey = EngineType.CARD_DATAMINING_ENGINE.engineId

    /**
     * Built once on first access, so it is a snapshot of the enabled data sources. onRequest and
     * onFullScanRequest check a fresh list for emptiness but still pass this snapshot on.
     */
    override val eventKeys by lazy {
        CopyOnWriteArrayList(EngineConfigManager.getEnabledDataSources(taskKey))
    }

    private val pendingTaskUseCase by lazy { CardMiningStaticUpdateUseCase(scope) }

    private val dataChangedUseCase by lazy { CardMiningDataChangedUseCase(scope) }

    /**
     * Read once when the processor is created; onRequest takes its run and increment strategy ids
     * from it.
     */
    private var engineConfig: EngineConfig? = EngineConfigManager.findEngineConfig(taskKey)

    private val scope by lazy { CoroutineScope(CpuCoroutineProvider.getInstance().getCoroutineContext()) }

    /**
     * Single permit shared by onRequest runs and the working-state hold taken in consumeObject, so
     * at most one of them holds it at a time.
     */
    private val semaphore = Semaphore(1)

    /**
     * True while the permit is held on behalf of the other process's working state.
     */
    private val permitHeldForWorking = AtomicBoolean(false)

    /**
     * Not guarded by the semaphore, so it can overlap a running onRequest.
     */
    fun onFullScanRequest(context: Context) {
        scope.launch {
            PsnLog.d(TAG, "onFullScanRequest")
            val dataSources = EngineConfigManager.getEnabledDataSources(taskKey)
            if (dataSources.isEmpty()) {
                PsnLog.w(TAG, "no available datasource")
                return@launch
            }

            // Swaps the common battery strategy for the first-scan one just for this check. Both
            // are restored further down on either branch.
            StrategyHub.enableStrategy(taskKey.joinKey("BatteryRunStrategyFirstScanNoCharge"))
            StrategyHub.disableStrategy(taskKey.joinKey("BatteryRunStrategyCommon"))

            if (StrategyHub.execute(taskKey.joinKey("BatteryRunStrategyFirstScanNoCharge"))) {
                PsnLog.d(TAG, "onFullScanRequest battery strategy passed")
                // The extra argument 0 is passed only on this full-scan path; onRequest calls the
                // two-argument form.
                buildRequestBundle(context, eventKeys, 0)
            } else {
                PsnLog.w(TAG, "BatteryRunStrategyFirstScanNoCharge not satisfied")
            }
            StrategyHub.disableStrategy(taskKey.joinKey("BatteryRunStrategyFirstScanNoCharge"))

            StrategyHub.enableStrategy(taskKey.joinKey("BatteryRunStrategyCommon"))
        }
    }

    /**
     * Always returns true at once. The outcome is only logged and kept in the pending marker, so
     * callers cannot learn from the result whether the scan ran.
     */
    fun onRequest(context: Context): Boolean {
        scope.launch {
            try {
                // Acquire sits outside the inner try, so release runs only after a permit was
                // obtained. It suspends while consumeObject holds the permit for the working dmp
                // process.
                semaphore.acquire()
                try {
                    withTimeout(timeout) {
                        PsnLog.d(TAG, "onRequest")
                        if(!SwitchStateManager.getAppSwitchState().get()) {
                            PsnLog.i(TAG, "personaEngineSwitch is off")
                            return@withTimeout
                        }
                        val dataSources = EngineConfigManager.getEnabledDataSources(taskKey)
                        if (dataSources.isEmpty()) {
                            PsnLog.w(TAG, "no available datasource")
                            return@withTimeout
                        }
                        val runStrategyId = engineConfig?.getRunStrategyId()
                        val incrementStrategyId = engineConfig?.getIncrementScanStrategyId()
                        // The increment count below is queried even when this strategy fails,
                        // because the && is applied only afterwards.
                        val runStrategyPassed = StrategyHub.execute(runStrategyId.toString())
                        // 新增数据量作为增量扫描策略的参数
                        val queryCount = DmpDataWrapper.queryIncrementCount(
                            "gallery",
                            selection = "docID>? AND (tagsCom LIKE ? OR tagsCom  LIKE ? OR tagsCom  LIKE ?) AND valid = 1",
                            selectionArgs = arrayOf(AlbumCardDataMiningAbility.getLastDocId().toString()) + TagNames.localizedTags,
                        )
                        // Both strategies must pass. Example: the run strategy passes and 12 new
                        // gallery documents match, so the increment strategy is executed with
                        // query_count = 12.
                        val canRun = runStrategyPassed && StrategyHub.execute(
                            incrementStrategyId.toString(),
                            mapOf("query_count" to queryCount)
                        )
                        PsnLog.d(TAG, "post update request: $canRun")
                        // Stores a timestamped Request when the run is deferred and writes null
                        // when it goes ahead, so the key holds a value only while an update is
                        // pending.
                        writeValue("card_data_mining_update_has_pending", if (!canRun) Request(System.currentTimeMillis()) else null)
                        if (canRun) {
                            buildRequestBundle(context, eventKeys)
                        } else {
                            PsnLog.e(TAG, "$runStrategyId not satisfied,pending")
                        }
                    }
                } finally {
                    semaphore.release()
                }
            } catch (t: Throwable) {
                PsnLog.e(TAG, "onRequest error", t)
            }
        }
        return true
    }

    override fun createConsumer(): BaseOpEventConsumer {
        return object : BaseOpEventConsumer() {
            override fun consumeAppSwitch(data: Pair<String, Boolean>) {
                super.consumeAppSwitch(data)
                scope.launch {
                    // Only turning the autofill smart suggestion switch on triggers work:
                    // onRequest once a full scan has been done, otherwise the full-scan path.
                    if (data.first == "autofill_smart_suggestion_switch_state" && data.second) {
                        if (BatteryUtils.isFullScanned(true)) {
                            onRequest(context)
                        } else {
                            onFullScanRequest(context)
                        }
                    }
                }
            }

            override fun consumeData(data: String) {
                PsnLog.d(TAG, "dataChangedConsume data is $data")
                // onRequest is passed as the callback the use case may invoke for this data.
                dataChangedUseCase.execute(data, ::onRequest)
            }

            override fun consumeRaw(ev: Any?) {
                PsnLog.d(TAG, "dmp process is idle")
                try {
                    // Only the permit taken for the working state is given back; a permit held
                    // by a running request is left alone.
                    if (permitHeldForWorking.compareAndSet(true, false)) {
                        semaphore.release()
                    }
                } catch (e: IllegalStateException) {
                    PsnLog.d(TAG, "already released")
                }
                // Runs after the working-state permit has been freed, so an onRequest it starts
                // can acquire the permit.
                pendingTaskUseCase.execute(::tryMarkRequest, ::reviewPendingTask, ::onRequest)
            }

            override fun consumeObject(ev: Any?) {
                PsnLog.d(TAG, "dmp process is working")
                scope.launch {
                    // tryAcquire does not wait. If a request already holds the permit, the flag
                    // stays false, and consumeRaw then leaves that request's permit alone.
                    if (semaphore.tryAcquire()) {
                        permitHeldForWorking.set(true)
                    }
                }
            }
        }
    }
}
