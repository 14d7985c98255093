/*
 * Decides when the user-portrait engine should send an incremental update request by combining
 * account, network and DMP indexing events with a persisted time schedule and per-source
 * new-record counts. Events from the consumer built in createConsumer update the shared
 * triggerState and call tryRequest. tryRequest runs on a single-thread dispatcher under a mutex
 * and calls checkTimeConditionMet, then checkReady (trigger state, then strategy), then onRequest.
 * The MMKV store is opened only after a successful account event, so until then persisted values
 * read as their defaults and writes are dropped. getDataState is handed to TriggerState as its
 * data-state provider.
 */
package com.oplus.persona.business.engine.portrait.ipcclient

import android.content.Context
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.data.NetWorkState
import com.oplus.persona.ability.dispatcher.multiprocess.event.Request
import com.oplus.persona.ability.dispatcher.multiprocess.event.consumer.BaseOpEventConsumer
import com.oplus.persona.ability.dispatcher.multiprocess.event.data.SimpleAccountInfo
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.getSingleThreadDispatcher
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.ipc.client.event.PersistentEventProcessor
import com.oplus.persona.business.engine.portrait.data.dmp.DmpDataQueryParam
import com.oplus.persona.business.engine.portrait.data.dmp.repository.DmpSourceRepository
import com.oplus.persona.business.engine.portrait.data.trigger.DataState
import com.oplus.persona.business.engine.portrait.data.trigger.TriggerState
import com.oplus.persona.business.engine.portrait.data.trigger.resource.TriggerRuleProvider
import com.oplus.persona.business.engine.portrait.repository.PortraitStorage
import com.oplus.persona.common.aiclient.DeviceInfo
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.strategy.StrategyHub
import com.tencent.mmkv.MMKV
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * User portrait engine event processor.
 *
 * Handles events including:
 * - Account info events
 * - Network state changes
 * - DMP indexing state changes
 */
@ProcessRestricted(processName = "com.oplus.dmp:main" )
class PortraitEventProcessor: PersistentEventProcessor() {

    companion object {
        /**
         * One day: 86,400,000 ms.
         */
        const val DEFAULT_MIN_INTERVAL_MS = 24 * 60 * 60 * 1000L
        /**
         * Thirty days: 2,592,000,000 ms. This is past the Int range, so the trailing 1000L makes
         * the last multiplication a Long one.
         */
        const val DEFAULT_MAX_INTERVAL_MS = 30 * 24 * 60 * 60 * 1000L
        /**
         * Seven days: 604,800,000 ms. This is the exclusive upper bound of the random
         * first-request delay.
         */
        const val DEFAULT_FIRST_HASH_RANGE_MS = 7 * 24 * 60 * 60 * 1000L

        /**
         * Keys looked up in engineConfig.extras by readLongExtra; when a key is missing the
         * matching DEFAULT_* value is used.
         */
        private const val CFG_MIN_INTERVAL_MS = "minIntervalMs"
        private const val CFG_MAX_INTERVAL_MS = "maxIntervalMs"
        private const val CFG_FIRST_HASH_RANGE_MS = "firstHashRangeMs"

        /**
         * MMKV key for the persisted random offset of the first request; 0 means not yet
         * scheduled.
         */
        private const val KEY_RANDOM_INTERVAL = "random_interval"

        /**
         * MMKV key for the time the first-request schedule was created; 0 means not yet scheduled.
         */
        const val KEY_BASE_TIME = "base_time"

        /**
         * MMKV key holding the last Request serialized as JSON, reloaded on each successful
         * account event.
         */
        private const val KEY_LAST_REQUEST = "last_request"

        private const val TAG = "ai.engine.business.user.portrait.PortraitEventProcessor"
    }

    private val engineId = EngineType.USER_PORTRAIT_ENGINE.engineId

    /**
     * Stays null until a successful account event opens the per-user store. Every access uses ?.
     * so reads fall back to defaults and writes are skipped.
     */
    private var mmkv: MMKV? = null

    /**
     * A null value or a time of 0 is treated by checkTimeConditionMet as "no request sent yet".
     */
    private var lastRequest: Request? = null

    /**
     * Holds the latest account event even when it failed; its token and deviceId are read in
     * onRequest.
     */
    private var accountInfo: SimpleAccountInfo? = null

    /**
     * Serializes the launched tryRequest bodies so time checks, readiness checks and request sends
     * do not interleave.
     */
    private val requestMutex = Mutex()

    private val context: Context by lazy {
        AppContextHolder.appContext
    }

    /**
     * Snapshot of enabled sources taken on first access. Copy-on-write lets getDataState iterate
     * without concurrent-modification errors.
     */
    private val dataSources: CopyOnWriteArrayList<String> by lazy {
        CopyOnWriteArrayList(EngineConfigManager.getEnabledDataSources(engineId))
    }

    /**
     * Engine configuration.
     */
    val engineConfig: EngineConfig? by lazy {
        EngineConfigManager.findEngineConfig(engineId)
    }

    /**
     * The minimum interval (ms) required between two requests.
     */
    val minIntervalMs: Long by lazy {
        // Example: extras "minIntervalMs" = "3600000" gives 3,600,000. A missing config or key
        // gives one day.
        engineConfig?.let { readLongExtra(it, CFG_MIN_INTERVAL_MS, DEFAULT_MIN_INTERVAL_MS) } ?: DEFAULT_MIN_INTERVAL_MS
    }

    /**
     * The maximum interval (ms) required between two requests.
     */
    val maxIntervalMs: Long by lazy {
        engineConfig?.let { readLongExtra(it, CFG_MAX_INTERVAL_MS, DEFAULT_MAX_INTERVAL_MS) } ?: DEFAULT_MAX_INTERVAL_MS
    }

    /**
     * Range (ms) within which the first request may be delayed.
     */
    val firstHashRangeMs: Long by lazy {
        engineConfig?.let { readLongExtra(it, CFG_FIRST_HASH_RANGE_MS, DEFAULT_FIRST_HASH_RANGE_MS) } ?: DEFAULT_FIRST_HASH_RANGE_MS
    }

    /**
     * TriggerState pulls its data state through getDataState rather than holding a precomputed
     * value.
     */
    private val triggerState = TriggerState(dataStateProvider = { getDataState() })

    /**
     * Reads a long value from the engine config extras, falling back to [defaultValue]
     * when the key is missing, has an unsupported type or cannot be parsed.
     */
    private fun readLongExtra(config: EngineConfig, key: String, defaultValue: Long): Long {
        // The outer runCatching catches failures outside the inner try, such as reading extras.
        // Those are logged as errors and the default is returned.
        val result = runCatching {
            val extras = config.extras
            if (extras != null) {
                try {
                    // Only String and Long values are accepted. Any other type, for example an
                    // Int, falls through to the default with a warning.
                    when (val value = extras[key]) {
                        is String -> value.toLong()
                        is Long -> value
                        else -> {
                            PsnLog.w("takeParam", "get $key null or unSupport type: ${value?.javaClass}, use default value")
                            defaultValue
                        }
                    }
                } catch (e: Throwable) {
                    // Reached when String.toLong fails, for example on "1d", so the default is
                    // used.
                    PsnLog.w("takeParam",
                        "get $key String:${extras[key]} to ${Long::class.javaObjectType.simpleName} failed, use default value"
                    )
                    defaultValue
                }
            } else {
                defaultValue
            }
        }
        result.exceptionOrNull()?.let {
            PsnLog.e("${config.engineId}-EngineConfig", "getExtraConfig: $key error", it)
        }
        return result.getOrDefault(defaultValue)
    }

    /**
     * Check if time conditions have been met.
     */
    fun checkTimeConditionMet() {
        val lastRequestTime = this.lastRequest?.time ?: 0L

        val currentTime = System.currentTimeMillis()

        var isExceedMinInterval = false
        var isExceedMaxInterval = true

        // No request recorded yet: readiness depends on a random delay from a persisted base time
        // instead of the min/max intervals.
        if (lastRequestTime == 0L) {
            // No previous request - require a random interval offset
            if (firstHashRangeMs > 0L) {
                // Missing keys decode as 0, and so does everything while mmkv is null.
                var storedRandomInterval = mmkv?.decodeLong(KEY_RANDOM_INTERVAL, 0L) ?: 0L
                var storedBaseTime = mmkv?.decodeLong(KEY_BASE_TIME, 0L) ?: 0L

                // Generate a new random interval if none is persisted yet
                if (storedRandomInterval == 0L || storedBaseTime == 0L) {
                    // nextLong(bound) returns a value in [0, firstHashRangeMs). A drawn 0 is
                    // stored but treated as unscheduled on the next call, which draws again.
                    storedRandomInterval = Random(System.currentTimeMillis()).nextLong(firstHashRangeMs)
                    mmkv?.encode(KEY_RANDOM_INTERVAL, storedRandomInterval)
                    // Record base time for next check
                    mmkv?.encode(KEY_BASE_TIME, currentTime)
                    PsnLog.d(TAG,
                        "checkTimeConditionMet first request, generated randomInterval: $storedRandomInterval" +
                                ",baseTime: $currentTime,  firstHashRangeMs :$firstHashRangeMs"
                    )
                    // On the call that creates the schedule, both flags end up false, so no
                    // request is made yet.
                    isExceedMaxInterval = false
                } else {
                    // Reuse previous base time
                    if (currentTime <= storedBaseTime) {
                        isExceedMinInterval = true

                        PsnLog.d(TAG,
                            "checkTimeConditionMet first request, currentTime <= baseTime, " +
                                    "currentTime: $currentTime, baseTime: $storedBaseTime"
                        )
                    } else {
                        // Example: base 1,000,000 and random 200,000 give target 1,200,000. At
                        // 1,250,000 both flags are true; at 1,100,000 both are false.
                        val targetTime = storedBaseTime + storedRandomInterval
                        isExceedMinInterval = currentTime > targetTime
                        PsnLog.d(TAG,
                            "checkTimeConditionMet first request, baseTime: $storedBaseTime, " +
                                    "randomInterval: $storedRandomInterval, targetTime: $targetTime, " +
                                    "currentTime: $currentTime, isExceeded: $isExceedMinInterval"
                        )
                        isExceedMaxInterval = isExceedMinInterval
                    }
                }
            } else {
                // A zero or negative range means no first-run delay, so both flags are true (max
                // keeps its initial value).
                PsnLog.d(TAG, "checkTimeConditionMet first request, no interval required")
                // No first-run delay - treat as exceeding by default
                isExceedMinInterval = true
            }
        } else {
            // Check whether the timespan since the last request exceeds the thresholds
            val time = abs(currentTime - lastRequestTime)
            isExceedMinInterval = time > minIntervalMs
            isExceedMaxInterval = time > maxIntervalMs
        }

        // Written into the shared state that shouldTrigger later reads, so this must run before
        // checkReady.
        triggerState.timeConditionState.isExceedMinInterval = isExceedMinInterval
        triggerState.timeConditionState.isExceedMaxInterval = isExceedMaxInterval

        PsnLog.d(TAG,
            "checkTimeConditionMet result: isExceedMinInterval=$isExceedMinInterval, " +
                    "isExceedMaxInterval=$isExceedMaxInterval, minInterval=$minIntervalMs, " +
                    "maxInterval=$maxIntervalMs"
        )
    }

    fun getDataState(): DataState {
        val result = DataState()

        // userId stays empty until a successful account event, so no counts are queried and the
        // default DataState is returned.
        if (eventKeys.isEmpty() || triggerState.userId.isEmpty()) {
            PsnLog.d(TAG, "getDataState no available data sources")
        } else {
            var exceedSource: String? = null
            // Count new records per source and stop at the first one that exceeds its trigger threshold
            for (source in eventKeys) {
                // Per-source doc-id cursor under the key "<source>_doc_id", with -1 when absent or
                // when mmkv is null.
                val lastDocId = mmkv?.decodeLong("${source}_doc_id", -1L) ?: -1L
                val queryCount = DmpSourceRepository.countMatchingRecords(DmpDataQueryParam(source, lastDocId))
                if (queryCount > 0) {
                    result.hasNewData = true
                }
                PsnLog.d(TAG, "getDataState source : $source , lastDocId:$lastDocId queryCount: $queryCount")
                // checkInc applies once a request has been recorded; checkFirst applies before the
                // first one.
                val isExceedThreshold = if ((lastRequest?.time ?: 0L) > 0L) {
                    TriggerRuleProvider.createTrigger(source, engineConfig).checkInc(queryCount)
                } else {
                    TriggerRuleProvider.createTrigger(source, engineConfig).checkFirst(queryCount)
                }
                // The loop stops at the first source over its threshold, so later sources are not
                // counted and cannot set hasNewData.
                if (isExceedThreshold) {
                    exceedSource = source
                    break
                }

            }

            // Flag the threshold as exceeded when any source went over it
            if (exceedSource != null) {
                result.isExceedThreshold = true
            }
        }

        PsnLog.d(TAG, "getDataState  $result}")

        return result
    }

    /**
     * Get data sources to unpack.
     *
     * @return List of source identifiers.
     */
    override val eventKeys: CopyOnWriteArrayList<String> get() {
        return dataSources
    }

    /**
     * Check whether all request prerequisites are satisfied.
     *
     * @return true if all conditions are met and a request can be sent.
     */
    private suspend fun checkReady(): Boolean {
        // The strategy pipeline is consulted only when the trigger conditions already hold.
        if (triggerState.shouldTrigger()) {
            return runStrategyPass()
        }
        return false
    }

    /**
     * Invoked when a request is about to be sent.
     *
     * @return true if processing succeeded.
     */
    fun onRequest(context: Context) : Boolean {
        // Evaluated only for logging; the request is built whatever this returns.
        val shouldTrigger = triggerState.shouldTrigger()
        PsnLog.d(TAG, "onRequest $triggerState isReady $shouldTrigger")
        triggerState.triggered = true
        // The new time restarts the interval clock for checkTimeConditionMet and is persisted so
        // that it survives a reload on the next account event.
        lastRequest = Request(System.currentTimeMillis(), "incUpdate")
        mmkv?.encode(KEY_LAST_REQUEST, lastRequest?.toJson())

        PsnLog.d(TAG, "onRequest isReady sendRequest : $lastRequest")
        // The factory's result is not inspected, and the method returns true in every case.
        PortraitRequestFactory.buildEngineRequest(context, triggerState.userId
            , this.accountInfo?.token, this.accountInfo?.deviceId)
        return true
    }

    /**
     * Run the business strategy pipeline.
     *
     * @return true if the pipeline allows the business to proceed.
     */
    suspend fun runStrategyPass(): Boolean {
        // A config without a run strategy id, or no config at all, blocks the request.
        val runStrategyId = engineConfig?.getRunStrategyId()
        if (runStrategyId == null) {
            PsnLog.d(TAG, "runStrategyPass false")
            return false
        }
        val result = StrategyHub.execute(runStrategyId)
        PsnLog.d(TAG, "runStrategyPass $result")
        return result
    }

    /**
     * Each call creates a new CoroutineScope; the mutex, not the scope, keeps overlapping attempts
     * in order.
     */
    private fun tryRequest() {
        PsnLog.d(TAG, "tryRequest")
        // Each call launches in a fresh scope; the mutex keeps overlapping checks in sequence.
        CoroutineScope(getSingleThreadDispatcher()).launch {
            requestMutex.withLock {
                // The time flags must be written before checkReady evaluates triggerState.
                checkTimeConditionMet()
                val isReady = checkReady()
                if (isReady) {
                    PsnLog.d(TAG, "tryRequest isReady $triggerState ")
                    onRequest(context)
                } else {
                    PsnLog.d(TAG, "tryRequest $triggerState ")
                }
            }
        }
    }

    override fun createConsumer(): BaseOpEventConsumer {
        return object : BaseOpEventConsumer() {
            override fun onAccountInfo(accountInfo: SimpleAccountInfo) {
                PsnLog.d(TAG, "accountInfoConsume data is $accountInfo")
                // Handle account information events
                this@PortraitEventProcessor.accountInfo = accountInfo
                // Failed account events are stored but neither open the store nor attempt a
                // request.
                if (accountInfo.isSuccess) {
                    // Falls back to the device DUID when ssoid is null. The resulting id also
                    // selects the MMKV store.
                    triggerState.userId = accountInfo.ssoid ?: DeviceInfo.getDuId(context)
                    this@PortraitEventProcessor.mmkv = PortraitStorage.getStore(triggerState.userId)
                    // Load last request time
                    val lastRequestStr = this@PortraitEventProcessor.mmkv?.decodeString(KEY_LAST_REQUEST, "")
                    // A missing key decodes to "", which Gson parses to null. That case, a parse
                    // error or a null store all fall back to Request().
                    lastRequest = lastRequestStr?.let { json ->
                        try {
                            gson.fromJson(json, Request::class.java)
                        } catch (e: Exception) {
                            PsnLog.w("GsonExt", "type:${Request::class.java.name} toJsonElement error,", e)
                            null
                        }
                    } ?: Request()

                    PsnLog.d(TAG, "accountInfoConsume lastRequest is $lastRequest")
                    // tryRequest checks the time condition first
                    tryRequest()
                }
            }

            override fun consumeData(data: String) {
                PsnLog.d(TAG, "dataChangedConsume data is $data")
            }

            /**
             * Indexing has started: marks DMP busy without attempting a request.
             */
            override fun consumeObject(event: Any?) {
                PsnLog.d(TAG, "dmp process is index")
                triggerState.dmpIdle = false
            }

            /**
             * Indexing has gone idle, which can unblock the trigger, so a request is attempted.
             */
            override fun consumeRaw(event: Any?) {
                // Handle DMP indexing idle event
                PsnLog.d(TAG, "dmp process is idle")
                triggerState.dmpIdle = true
                tryRequest()
            }

            override fun consumeNetState(netWorkState: NetWorkState) {
                PsnLog.d(TAG, "networkChangedConsume state is $netWorkState")
                // A disconnect only updates state; only a connect attempts a request.
                triggerState.netConnected = netWorkState.isConnected
                if (netWorkState.isConnected) {
                    tryRequest()
                }
            }

            /**
             * Logs the process id only and changes no state.
             */
            override fun consumeValue(event: Any?) {
                PsnLog.d(TAG, "dmp process is start pid：${android.os.Process.myPid()}")
            }
        }
    }

}
