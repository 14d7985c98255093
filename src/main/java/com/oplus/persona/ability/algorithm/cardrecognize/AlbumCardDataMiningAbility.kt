/*
 * Runs an on-device card recognition client over a batch of album images and collects the
 * CardEntityInfo records it returns. init must run first: it records the EngineConfig, checks
 * client support, marks the ability available and always completes initSignal, which start
 * suspends on before doing anything. start then walks the collected items one at a time. Each item
 * is gated on a run strategy, the system load monitor and the stop flag, then handed to
 * processDataItem, which calls the client through processCard and parses its JSON output. A single
 * persisted progress record, a doc id plus a counter under one key, is shared by saveProgress,
 * takeNextProgress and getLastDocId.
 */
package com.oplus.persona.ability.algorithm.cardrecognize

import android.net.Uri
import com.oplus.aiunit.aicaption_card.AICaptionCardClient
import com.oplus.aiunit.aicaption_card.Result
import com.oplus.aiunit.core.callback.DetectCallback
import com.oplus.aiunit.core.data.AIConfig
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.persona.ability.apis.Stoppable
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dataadapt.dmp.data.parseDocId
import com.oplus.persona.ability.dataadapt.trace.CardDataTracker
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.gson
import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.ext.toPrettyJson
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.CommonMmkv
import com.oplus.persona.common.monitor.SystemLoadMonitor
import com.oplus.persona.common.strategy.StrategyHub
import com.oplus.persona.common.utils.LogUIUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

object AlbumCardDataMiningAbility : Stoppable {

    private const val TAG = "AlbumCardDataMiningAbility"

    /**
     * Completed in init's finally block whether init succeeds, finds the client unsupported or
     * throws, so start stops waiting once init has been called. Later completions have no effect.
     */
    private val initSignal = CompletableDeferred<Unit>()

    /**
     * Set only when init receives an EngineConfig; null or mismatched params leave the earlier
     * value. start reads detectInterval and the run strategy id from it, and while it is null
     * every item is skipped.
     */
    private var engineConfig: EngineConfig? = null

    // 可用性状态：true=可用，false=不可用
    private var available: Boolean = false

    // 懒加载客户端
    private val clientLazy = lazy { createClient() }

    /**
     * Reading this builds the client on first access through clientLazy, so stop, isSupported and
     * version create it if nothing has yet.
     */
    val client: AICaptionCardClient
        get() = clientLazy.value

    private val versionLazy = lazy { readVersion() }

    /**
     * Queried from the client once and then cached; a null version becomes an empty string.
     */
    val version: String
        get() = versionLazy.value

    /**
     * Set by stop and cleared at the beginning of each start, so a stop issued before start begins
     * has no effect on that run. start checks it before every item.
     */
    private val stopped: AtomicBoolean = AtomicBoolean(false)

    /**
     * Besides flagging the loop in start, this also forwards the stop to the client.
     */
    override fun stop(resp: Any?) {
        stopped.set(true)
        client.stop()
    }

    fun addCallback(callback: DetectCallback) {
        client.add(callback)
    }

    fun isSupported(): Boolean {
        return client.checkSupported()
    }

    private fun readVersion(): String {
        return client.getVersion().orEmpty()
    }

    /**
     * Only logs the client's lifecycle and failure events. init registers it after the support
     * check passes.
     */
    private val clientCallback = object : DetectCallback {
        override fun onStart(config: AIConfig) {
            PsnLog.d(TAG, "onStart config:${config}")
        }

        override fun onAllDestroy(detectName: String) {
            PsnLog.d(TAG, "onAllDestroy detectName:${detectName}")
        }

        override fun onAllFail(detectName: String, err: Int, msg: String?) {
            PsnLog.d(TAG, "onAllFail detectName:${detectName}, err:${err}, msg:${msg}")
        }

        override fun onOneDestroy(config: AIConfig) {
            PsnLog.d(TAG, "onOneDestroy config:${config}")
        }

        override fun onOneFail(config: AIConfig, err: Int, msg: String?) {
            PsnLog.d(TAG, "onOneFail config:${config}, err:${err}, msg:${msg}")
        }
    }

    /**
     * Shares this object's monitor with processCard and takeNextProgress. An unsupported client
     * returns early with available unchanged and no tracking event, and any throwable sets
     * available to false.
     */
    @Synchronized
    fun init(params: Any?) {
        PsnLog.i(TAG, "init ability")

        try {
            if (params == null) {
                PsnLog.e("IAbility", "params is null")
            } else if (params is EngineConfig) {
                engineConfig = params
            } else {
                PsnLog.w("IAbility", "params is not match ,expected: ${EngineConfig::class.java.name} actual:${params.javaClass}")
            }

            // The support check runs even when params was rejected, so the ability can become
            // available with engineConfig still null.
            if (isSupported().not()) {
                PsnLog.e(TAG, "CardDataMining is not supported")
                return
            }
            PsnLog.e(TAG, "CardDataMiningVersion is ${version}")
            addCallback(clientCallback)
            available = true
            CardDataTracker.instance.trackAlbumCard(true, "INIT_SUCCESS")
            PsnLog.d(TAG, "init success, version: $version, isAvailable: $available")
        } catch (e: Throwable) {
            available = false
            CardDataTracker.instance.trackAlbumCard(false, "INIT_FAILED:init")
            PsnLog.e(TAG, "init failed, isAvailable: $available, exception: $e")
        } finally {
            initSignal.complete(Unit)
        }
    }

    private fun createClient(): AICaptionCardClient {
        return AICaptionCardClient(AppContextHolder.appContext)
    }

    /**
     * Holding the monitor keeps client.process calls one at a time. Any throwable becomes a
     * kErrorProcessFail result with an empty array, so callers always receive a Result.
     */
    @Synchronized
    fun processCard(
        uri: Uri,
        outBizData: String = "{}",
    ): Result<Array<String>> {
        PsnLog.d(TAG, "processCardDataMining, cardDataMiningClient = $client $uri")
        return try {
            client.process(uri, outBizData)
        } catch (e: Throwable) {
            PsnLog.e(TAG, "processCardDataMining exception: $e")
            Result(ErrorCode.kErrorProcessFail, emptyArray<String>())
        }
    }

    /**
     * Returns null only when the client reports a code other than 0 or kErrorInvalidParam. An
     * invalid-param result is accepted like success: progress is saved and whatever data it
     * carries is parsed. Otherwise returns a list that may be empty.
     */
    private suspend fun processDataItem(item: Map<String, String?>): List<CardEntityInfo>? {
        LogUIUtil.emitLogContent(" ========input==========\n ${item.toPrettyJson()}")

        val input = buildCollectData(item)
        val uri = Uri.parse(input.uriCom)
        val (result: Result<Array<String>>, dur: Duration) = measureTimedValue {
            processCard(uri)
        }
        val cost = dur.inWholeMilliseconds
        PsnLog.d(TAG, "Algorithm processing time: ${cost}ms")

        PsnLog.d(TAG, "Processing item: docID=${item.parseDocId()}, uri=${input.uriCom} , result=${result.code}, ${result.msg}")
        if (result.code != 0 && result.code != ErrorCode.kErrorInvalidParam.value) {
            PsnLog.e(TAG, "processDataItem error:${result.code} ${result.msg}")
            return null
        }
        // Records this item's doc id with the counter reset to 0, overwriting the same record that
        // takeNextProgress advances.
        saveProgress(item.parseDocId())
        val cardEntities = mutableListOf<CardEntityInfo>()
        // A null data array yields an empty list rather than a failure.
        val all: Array<String> = result.data ?: run {
            PsnLog.e(TAG, "Invalid result type: ${result.data?.javaClass?.simpleName}")
            return cardEntities
        }
        return try {
            // Each string is parsed as a JSON array of CardEntityInfo. A string that fails to
            // parse or decodes to null is dropped, and the others are still kept.
            all.forEach {
                val entities = try {
                    gson.fromJson(it, Array<CardEntityInfo>::class.java)?.toList()
                } catch (e: Exception) {
                    PsnLog.eWithThrowable("GsonExt", "type:${List::class.java.name} toJsonElement error,", e)
                    null
                }
                if (entities != null) {
                    cardEntities.addAll(entities)
                }
            }
            // Display name for the log panel: titleCom plus .jpg when present, e.g. IMG_1 gives
            // IMG_1.jpg, otherwise the last segment of the uri.
            val fileName = item["titleCom"]?.let { "${it}.jpg" } ?: Uri.parse(input.uriCom).lastPathSegment
            LogUIUtil.emitLogContent("========output==========\n${fileName}:${cardEntities.toPrettyJson()}")
            LogUIUtil.emitLogContent("单张图片处理耗时: ${cost} ms")
            cardEntities
        } catch (e: Exception) {
            PsnLog.eWithThrowable(TAG, "Conversion failed for ${item.parseDocId()}", e)
            cardEntities
        }
    }

    /**
     * Returns the stored progress, or docId -1 with processCnt 0 when none is stored or it fails
     * to parse, and writes the next one. While processCnt is below 8 only the counter grows; after
     * that the doc id advances and the counter resets. For example, stored {5, 7} returns {5, 7}
     * and stores {5, 8}. The next call returns {5, 8} and stores {6, 0}, so one doc id is returned
     * with counters 0 through 8 before moving on.
     */
    @Synchronized
    fun takeNextProgress(): ProcessProgress {
        val engineId = EngineType.CARD_DATAMINING_ENGINE.engineId
        var curProgress = ProcessProgress(
            docId = -1,
            processCnt = 0
        )
        val json = CommonMmkv.mmkv.getString(engineId.joinKey("gallery".joinKey("doc_id")), null)
        if (json != null) {
            val saved = try {
                gson.fromJson(json, ProcessProgress::class.java)
            } catch (e: Exception) {
                PsnLog.eWithThrowable("GsonExt", "type:${ProcessProgress::class.java.name} toJsonElement error,", e)
                null
            }
            if (saved != null) {
                curProgress = saved
            }
        }
        if (curProgress.processCnt < 8) {
            val newProgress = curProgress.copy(processCnt = curProgress.processCnt + 1)
            saveProgress(newProgress.docId, newProgress.processCnt)
        } else {
            val newProgress = curProgress.copy(docId = curProgress.docId + 1, processCnt = 0)
            saveProgress(newProgress.docId, newProgress.processCnt)
        }
        return curProgress
    }

    /**
     * Reads the same record as takeNextProgress without writing it and returns only its doc id, or
     * -1 when nothing valid is stored.
     */
    fun getLastDocId(): Long {
        val engineId = EngineType.CARD_DATAMINING_ENGINE.engineId
        var curProgress = ProcessProgress(
            docId = -1,
            processCnt = 0
        )
        val json = CommonMmkv.mmkv.getString(engineId.joinKey("gallery".joinKey("doc_id")), null)
        if (json != null) {
            val saved = try {
                gson.fromJson(json, ProcessProgress::class.java)
            } catch (e: Exception) {
                PsnLog.eWithThrowable("GsonExt", "type:${ProcessProgress::class.java.name} toJsonElement error,", e)
                null
            }
            if (saved != null) {
                curProgress = saved
            }
        }
        return curProgress.docId
    }

    /**
     * Returns the entities gathered so far on every exit path. Being unavailable or receiving
     * params that are not CardDataminingAbilityParam gives an empty list. A failed strategy, high
     * load, a stop request or a failed item ends the batch with the partial list.
     */
    suspend fun start(params: Any?): List<CardEntityInfo> {
        stopped.set(false)
        // 等待初始化完成
        initSignal.await()

        val all = mutableListOf<CardEntityInfo>()
        PsnLog.i(TAG, "start, isAvailable: $available")
        if (available.not()) {
            CardDataTracker.instance.trackAlbumCard(false, "NOT_AVAILABLE")
            PsnLog.w(TAG, "Ability not available - initialization required.")
            return all
        }
        // detectInterval is a pause in milliseconds after each processed item, read from extras as
        // a Long or a numeric String. A missing key, any other type including Int, an unparsable
        // string or any error falls back to 0. For example, "500" and 500L both give 500, while
        // "5s" gives 0.
        val detectInterval: Long = engineConfig?.let { config ->
            runCatching {
                val extras = config.extras
                val interval: Long? = if (extras == null) {
                    null
                } else if (extras["detectInterval"] is String) {
                    try {
                        (extras["detectInterval"] as String).toLong()
                    } catch (e: Throwable) {
                        PsnLog.e(
                            "takeParam",
                            "get detectInterval String:${extras["detectInterval"]} to ${Long::class.javaObjectType.simpleName} failed, use default value"
                        )
                        null
                    }
                } else if (extras["detectInterval"] is Long) {
                    extras["detectInterval"] as Long
                } else {
                    PsnLog.e("takeParam", "get detectInterval null or unSupport type: ${extras["detectInterval"]?.javaClass}, use default value")
                    null
                }
                interval ?: 0L
            }.onFailure {
                PsnLog.error("${config.engineId}-EngineConfig", "getExtraConfig: detectInterval error", it)
            }.getOrDefault(0L)
        } ?: 0L
        val input = when (params) {
            null -> {
                PsnLog.e("IAbility", "params is null")
                null
            }
            is CardDataminingAbilityParam -> params
            else -> {
                PsnLog.w("IAbility", "params is not match ,expected: ${CardDataminingAbilityParam::class.java.name} actual:${params.javaClass}")
                null
            }
        } ?: run {
            PsnLog.d(TAG, "Invalid input params")
            return all
        }
        try {
            // Counts every item reached, including skipped and failed ones, so the BATCH_SUCCESS
            // figure and the completion log report items visited rather than entities found.
            var totalCount = 0L
            input.collectedDataList.forEach {
                totalCount += 1
                try {
                    // Without a run strategy id the item is skipped through return@forEach and the
                    // loop goes on. The plain returns of all below leave start itself, because
                    // forEach is inline.
                    val runStrategyId = engineConfig?.getRunStrategyId()
                    if (runStrategyId == null) {
                        PsnLog.e(TAG, "start failed:$engineConfig")
                        return@forEach
                    }
                    // Evaluated before every item, so a strategy that stops being satisfied
                    // mid-batch ends the batch at that item.
                    val stratResult = StrategyHub.execute(runStrategyId)
                    if (!stratResult) {
                        CardDataTracker.instance.trackAlbumCard(false, "$runStrategyId not satisfied.")
                        PsnLog.e(TAG, "$runStrategyId not satisfied.")
                        return all
                    }

                    val monitor = SystemLoadMonitor
                    // Items are processed only while isLoadUnset() returns true and no stop has
                    // been requested. Otherwise the batch ends with SYSTEM_LOAD_HIGH tracked, even
                    // when the cause was stop.
                    if (monitor.isLoadUnset() && !stopped.get()) {
                        val result = processDataItem(it)
                        if (result == null) {
                            CardDataTracker.instance.trackAlbumCard(false, "PROCESS_FAILED:${it.parseDocId()}")
                            PsnLog.e(TAG, "processDataItem failed: ${it.parseDocId()}")
                            return all
                        } else {
                            all += result
                            CardDataTracker.instance.trackAlbumCard(true, "PROCESS_SUCCESS:${it.parseDocId()}")
                        }
                        // Runs only after a successful item. With an interval of 0 or less, delay
                        // returns at once.
                        delay(detectInterval)
                    } else {
                        CardDataTracker.instance.trackAlbumCard(false, "SYSTEM_LOAD_HIGH")
                        PsnLog.e(TAG, "process interrupted:${it.parseDocId()}. system status:${monitor.getMonitorValue()}.${stopped.get()}")
                        return all
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so the coroutine actually stops. Any other
                    // throwable is logged, and the loop continues with the next item.
                    if (e is CancellationException) throw e
                    CardDataTracker.instance.trackAlbumCard(false, "PROCESS_EXCEPTION:start")
                    PsnLog.eWithThrowable(TAG, "Processing item failed: ${it.parseDocId()}", e)
                }
            }
            // Reached only when the loop passes every item without an early return.
            CardDataTracker.instance.trackAlbumCard(true, "BATCH_SUCCESS:$totalCount")
            PsnLog.d(TAG, "Processing completed - ${totalCount} cards found")
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            CardDataTracker.instance.trackAlbumCard(false, "BATCH_FAILED:start")
            PsnLog.eWithThrowable(TAG, "Processing failed: $all", e)
        }
        return all
    }

    /**
     * A missing tagsCom or uriCom becomes an empty string, while ocrCom stays null when absent.
     */
    fun buildCollectData(item: Map<String, String?>): AlbumCollectData {
        return AlbumCollectData(item["tagsCom"] ?: "", item["uriCom"] ?: "", item["ocrCom"])
    }

    /**
     * Overwrites the single progress record keyed by engine id, gallery and doc_id. The default
     * processCnt of 0 resets the counter that takeNextProgress advances.
     */
    fun saveProgress(docId: Long, processCnt: Int = 0) {
        val engineId = EngineType.CARD_DATAMINING_ENGINE.engineId
        CommonMmkv.mmkv.putString(
            engineId.joinKey("gallery".joinKey("doc_id")),
            ProcessProgress(docId, processCnt).toJson()
        )
    }
}
