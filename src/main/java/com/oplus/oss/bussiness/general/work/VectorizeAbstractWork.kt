/*
 * Runs a background worker that turns a resource's stored text chunks into vectors, batch by
 * batch, until none are left or a limit is hit. doVectorizeWork drives the flow: it sets progress
 * totals, reads the first batch, and gates on preConditionCheck, which checks resource support,
 * embedding plugin state and a version lookup with a timeout. It then loops over
 * VectorWriter.writeRecords and refetches pending chunks. canMoreRetry stops the loop when the
 * same chunk keys keep coming back, and the worker's own mWork.canExecMoreBatch decides whether
 * more batches may run. Progress, status and tracking events are reported once the loop ends,
 * whether it succeeded or threw.
 */
package com.oplus.oss.bussiness.general.work

import android.content.Context

import androidx.work.WorkerParameters

import com.oplus.oss.bussiness.WhiteListConfig
import com.oplus.oss.bussiness.framework.workmanager.AbstractWorker
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.eventtrack.sessionId
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.LocaleUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.MarkdownUtils
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.ChunkDock
import com.oplus.oss.enginecore.indexengine.FullIndexManager
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.enginecore.indexengine.VectorWriter
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter
import com.oplus.oss.server.AiSearchRequestHandler

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking

abstract class VectorizeAbstractWork(context: Context, workerParams: WorkerParameters) :
    AbstractWorker(context, workerParams) {
    /**
     * Keys (resourceId, chunkId) of the last batch seen by canMoreRetry, with retryCount counting
     * how many times in a row that same set has come back.
     */
    private var lastKeySet: Set<Pair<Int, Int>>? = null
    private var retryCount = 0

    companion object {
        private const val TAG = "VectorizeAbstractWork"

        /**
         * Batch size computed once per process: 100 when the device has the named system feature
         * and AI ask is supported, otherwise 30.
         */
        val recordBatchSize: Int by lazy {
            if (ContextUtils.getContext().packageManager.hasSystemFeature("oplus.software.support_gp.product_full")
                && DMPInfo.getInstance().isAiAskSupported()
            ) {
                100
            } else {
                30
            }
        }
    }

    // The export flags are currently always disabled.
    private val mIsAiMemExport: Boolean by lazy {
        mResource == "com.oplus.aimemory#donate_AIMemory" && false
    }
    private val mIsAiBillExport: Boolean by lazy {
        mResource == "com.oplus.aimemory#billsDonate_Bills" && false
    }

    /**
     * Base answer is false; subclasses may override it.
     */
    open fun canMoreVectorize(): Boolean {
        return false
    }

    /**
     * A non-positive one-time limit from mWork means no limit, so Int.MAX_VALUE is used.
     */
    val workLimit: Int by lazy {
        if (mWork.workOneTimeLimit <= 0) Int.MAX_VALUE else mWork.workOneTimeLimit
    }

    val aiCapability: AiSearchService by lazy {
        SearchClientHolder.getSearchClient()
    }

    /**
     * Stops the loop when pending chunks are not being cleared. The first call stores the set and
     * returns true. A different set resets the count to 1. An identical set raises it, so the
     * third identical call in a row returns false: null→1 true, same→2 true, same→3 false.
     */
    private fun canMoreRetry(dataRecords: MutableList<ChunkDock>): Boolean {
        val currentKeySet = dataRecords
            .map { it.resourceId to it.chunkId }
            .toSet()

        val prevKeySet = lastKeySet
        if (prevKeySet == null) {
            lastKeySet = currentKeySet
            retryCount = 1
            return true
        }

        // Only the key sets are compared, so a batch in another order with the same keys still
        // counts as a repeat.
        val moreRetry = if (currentKeySet == prevKeySet) {
            DmpLog.info(TAG, "Some error happened, let's retry $retryCount")
            ++retryCount < 3
        } else {
            lastKeySet = currentKeySet
            retryCount = 1
            true
        }

        if (!moreRetry) {
            DmpLog.info(TAG, "Already retry 3 times, abort do vectorize")
        }
        return moreRetry
    }

    /**
     * Resources supported by the AI search configuration.
     */
    val supportResources: Set<String> by lazy {
        // These are the keys of the configured resource map; preConditionCheck rejects any
        // mResource that is not among them.
        ConfigManager.getInstance().rusConfig.aiSearchConfig.aiSearchResource.keys
    }

    override fun needExtras(): Boolean {
        val needExtras = super.needExtras()
        // Extras are never requested for work named "vectorizeWork"; any other work keeps the
        // parent's answer.
        return when {
            mWork.work == "vectorizeWork" -> {
                false
            }

            else -> {
                needExtras
            }
        }
    }

    fun checkIndexIfNeedUpdate(): Boolean {
        return aiCapability.isRunning()
    }

    open fun preConditionCheck(): Boolean {
        // First gate: the resource must be allowed either by AI ask work support or by the AI
        // memory whitelist, and it must also be a configured AI search resource.
        val isParamsLegal = with(AiSearchRequestHandler) {
            return@with when {
                !isAiAskWorkSupported && !WhiteListConfig.aiMemoryAllowedResources.contains(mResource) -> {
                    DmpLog.info(TAG, "vectorize preConditionCheck for [$mResource] done, AI search not supported")
                    false
                }

                !supportResources.contains(mResource) -> {
                    DmpLog.info(TAG, "vectorize preConditionCheck false mResource : $mResource is not supported")
                    false
                }

                else -> true
            }
        }
        if (!isParamsLegal) {
            return false
        }
        val detectData = AIEnvHelper.getDetectDataOrNull(200, "ai_text_embedding")

        // Second gate, skipped while either export flag is set. Since && binds tighter than ||, it
        // fails when search and ask are both disallowed, or when detect data is missing or not
        // available.
        val checkResult = with(AiSearchRequestHandler) {
            return@with when {
                !mIsAiBillExport && !mIsAiMemExport &&
                        (!isAiSearchAllowed && !checkAiAskAllowed() || detectData == null || !detectData.available) -> {
                    DmpLog.report(
                        TAG,
                        "vectorize preConditionCheck false mResource : $mResource, AI search not supported"
                    )
                    false
                }

                else -> {
                    true
                }
            }
        }

        if (!checkResult) {
            return false
        }

        val code = detectData?.state
        // Null state, 906, 4 and 6 only log their reason and fall through to the final return
        // false; any other state goes on to the version lookup.
        when (code) {
            null -> {
                DmpLog.report(TAG, "doVectorize for [$mResource] done, Embedding plugin detectData is null.")
            }

            906 -> {
                DmpLog.info(
                    TAG,
                    "vectorize preConditionCheck false mResource : $mResource, AI plugin's privacy permission is not granted, return"
                )
            }

            4, 6 -> {
                DmpLog.info(TAG, "vectorize preConditionCheck false mResource : $mResource, Embedding models not ready.")
            }

            else -> {
                return when {
                    else -> {
                        if (mIsAiMemExport || mIsAiBillExport) {
                            DmpLog.debug(
                                TAG, "embedding version ${aiCapability.getVersion()} " +
                                        "hasVectorMultilingual = ${ConfigManager.hasVectorMultilingual()}"
                            )
                        }
                        // The version call is bounded at 3000 ms; on timeout a trace event is sent
                        // and null is returned, which leads to returning false below.
                        val embeddingSize = runBlocking {
                            return@runBlocking try {
                                AIEnvHelper.executeWithTimeout(3000) {
                                    aiCapability.getVersion()
                                }
                            } catch (e: TimeoutCancellationException) {
                                AIAskEvent.traceEmbeddingVersionTimeout(
                                    "get embedding version timed out, do vectorize invalid"
                                )
                                DmpLog.report(TAG, "getVersion timed out after 3000 ms")
                                null
                            }
                        }
                        DmpLog.info(TAG, "embeddingSize is $embeddingSize")
                        // A non-empty version string is stored in sessionId and allows
                        // vectorization; a null or empty one means the plugin is treated as not
                        // loaded.
                        if (embeddingSize != null && embeddingSize.isNotEmpty()) {
                            sessionId = embeddingSize
                            // With an export flag set and multilingual vectors enabled, only
                            // versions passing isVersionAtMost300 are accepted.
                            if ((mIsAiMemExport || mIsAiBillExport) &&
                                ConfigManager.hasVectorMultilingual() &&
                                !MarkdownUtils.isVersionAtMost300(aiCapability.getVersion())
                            ) {
                                DmpLog.report(
                                    TAG,
                                    "current embedding not supported for " +
                                            "VectorMultilingual, skipping vectorization. " + aiCapability.getVersion()
                                )
                                return false
                            }
                            return true
                        }

                        DmpLog.report(TAG, "embedding plugin is failed to load, skipping vectorization")
                        return false
                    }
                }
            }
        }

        return false
    }

    private fun getChunkDataRecords(limit: Int): MutableList<ChunkDock> {
        // Reads at most limit chunks for this resource that have no vector yet; after a successful
        // write those chunks should no longer be returned.
        return DatabaseManager.getInstance().getNonVectorChunk(mResourceId, limit)
    }

    /**
     * Deletes the valid vectors of this resource id and always reports success.
     */
    override fun doVectorValidation(): Boolean {
        DmpLog.debug(TAG, "doVectorValidation work for [$mResource]")
        VectorTableAdapter.deleteValidVectors(mResourceId)
        return true
    }

    /**
     * Created on first use and then reused for every batch of this worker instance.
     */
    private val vectorWriter: VectorWriter by lazy {
        VectorWriter(mResourceId, aiCapability)
    }

    override fun doVectorizeWork(): Boolean {
        // Cancellation reports success so that a stopped full update is not counted as a failure.
        if (fullUpdateWorkIsCancel()) {
            DmpLog.info(TAG, "fullUpdate vector work cancel")
            return true
        }
        val startTime = System.currentTimeMillis()
        var success: Boolean
        var vectorCount = 0L
        var executeTimes = 0
        DmpLog.info(TAG, "doVectorize work for [$mResource]")

        // When neither export flag is set, non-mainland-Chinese locales get zero totals and return
        // early as done.
        if (!mIsAiMemExport && !mIsAiBillExport && !LocaleUtils.isMainlandChinese()) {
            DmpLog.info(TAG, "Language not supported for AI search [$mResource], skipping vectorization.")
            IndexProgressHelper.setVectorTotalCount(mResource, 0)
            FullIndexManager.setTotalCount(mMethod, mResource, 0)
            return true
        }

        val count = DatabaseManager.getInstance().getGroupCount(mResourceId)
        IndexProgressHelper.setVectorTotalCount(mResource, count)
        FullIndexManager.setTotalCount(mMethod, mResource, count)

        val workLimit = workLimit
        // Actual records to be written to the vector database each time.
        val dataRecordLimit = minOf(workLimit, recordBatchSize)
        DmpLog.info(TAG, "doVectorize work for [$mResource] workLimit: $workLimit recordBatchSize: $recordBatchSize dataRecordLimit: $dataRecordLimit")
        var dataRecords = getChunkDataRecords(dataRecordLimit)

        // An empty first read returns before preConditionCheck, so the plugin is not queried when
        // there is nothing to do.
        if (dataRecords.isEmpty()) {
            DmpLog.info(TAG, "No data need do vectorize for [$mResource]")
            return true
        }
        // A failed check still marks progress complete and returns true, so the work is finished
        // rather than failed.
        if (!preConditionCheck()) {
            DmpLog.info(TAG, "doVectorize work for [$mResource] preConditionCheck invalid")
            IndexProgressHelper.updateVectorProgress(mResource, 0, true)
            FullIndexManager.updateProgress(mMethod, mResource, 0, true)
            return true
        }
        checkIndexIfNeedUpdate()

        // Enabled only for the loop; it is switched back off after the try/catch, so it is reset
        // even when an exception occurs.
        aiCapability.setUpdateEnabled(true)
        // Number of full batches that fit in workLimit, e.g. 250 / 100 = 2. With no limit this
        // value is never reached within the 800-iteration guard.
        val batchTimes = workLimit / recordBatchSize
        try {
            while (true) {
                if (fullUpdateWorkIsCancel()) {
                    DmpLog.info(TAG, "fullUpdate vector work cancel")
                    success = true
                    break
                }
                if (dataRecords.isEmpty()) {
                    DmpLog.info(TAG, "No data need do vectorize for [$mResource]")
                    mFinished = true
                    success = true
                    break
                } else {
                    //防止循环次数过多
                    if (executeTimes++ > 800) {
                        DmpLog.error(
                            TAG,
                            "Should not execute times > 800, please check  vectorize for [$mResource]!"
                        )
                        mFinished = true
                        success = true
                        break
                    } else {
                        DmpLog.debug(
                            TAG,
                            "Do vectorize for [$mResource] iterate $executeTimes with size: ${dataRecords.size}"
                        )
                    }
                }

                val currentBatch = dataRecords
                vectorWriter.writeRecords(mMethod, currentBatch)

                val recordSize = currentBatch.size
                vectorCount += recordSize
                // vectorCount is cumulative across batches. A result of 0 allows another batch,
                // and any other value records that status and ends the loop. A result of 2 also
                // cancels all work.
                val moreBatch = mWork.canExecMoreBatch(mResource, mMethod, vectorCount.toInt())
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork()
                    BuriedManager.getInstance().addWorkStatus(
                        id,
                        "status:do end, battery more cancel work,  vectorize for [$mResource]"
                    )
                }
                DmpLog.debug(TAG, "doVectorize work moreBatch $moreBatch")

                val nextBatchFetched: Boolean
                if (0 == moreBatch) {
                    // With workLimit 250 and batch size 100: iterations 1 and 2 fetch 100 each,
                    // and after the second, executeTimes equals batchTimes, so the last fetch is
                    // 250 mod 100 = 50.
                    val nextBatchLimit = if (workLimit > recordBatchSize && executeTimes == batchTimes) {
                        workLimit.mod(recordBatchSize)
                    } else {
                        dataRecordLimit
                    }
                    // An exact multiple of the batch size leaves no remainder: the limit is reached,
                    // so stop without marking the work finished.
                    if (nextBatchLimit == 0) {
                        success = true
                        break
                    }
                    // 检查是否还有更多需要处理的记录
                    dataRecords = getChunkDataRecords(nextBatchLimit)
                    // An empty refetch means every chunk is vectorized, so the work is marked
                    // finished and the loop ends below.
                    mFinished = dataRecords.isEmpty()
                    nextBatchFetched = true
                } else {
                    FullIndexManager.updateStatus(mMethod, mResource, moreBatch)
                    nextBatchFetched = false
                }

                // The loop only continues when it has a fresh, non-empty batch and the same keys
                // have not repeated three times; every other path ends with success.
                if (!mFinished && nextBatchFetched && canMoreRetry(dataRecords)) {
                    continue
                }
                success = true
                break
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "doVectorizeWork for [$mResource] failed, exception:", e)
            FullIndexManager.updateStatus(mMethod, mResource, 0)
            success = false
        }

        IndexProgressHelper.updateVectorProgress(mResource, 0, true)
        FullIndexManager.updateProgress(mMethod, mResource, 0, true)

        aiCapability.setUpdateEnabled(false)
        val timeCost = System.currentTimeMillis() - startTime
        DmpLog.info(
            TAG, "doVectorize for [$mResource] done, " +
                    "executed $executeTimes times(total ${aiCapability.getStatus()} items) cost ${timeCost}ms"
        )
        // The embedding trace is sent only for initialization methods, and only if at least one
        // batch was attempted.
        if (setOf("initResource", "userInitResource").contains(mMethod)) {
            if (executeTimes > 0) {
                AIAskEvent.traceEmbedding(
                    AIAskEvent.EmbeddingEvent(
                        mResource,
                        executeTimes,
                        timeCost,
                        vectorCount
                    )
                )
            }
        }
        // The summary event is submitted on every path that reaches this point, whether the run
        // succeeded or not.
        BuriedManager.getInstance().submit(
            BuriedModel.createVectorEvent(
                success,
                timeCost,
                vectorCount,
                executeTimes,
                mResource
            )
        )
        return success
    }
}
