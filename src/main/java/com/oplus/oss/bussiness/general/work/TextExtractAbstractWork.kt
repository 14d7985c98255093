/*
 * Runs background batches that extract text from a resource's indexed documents and generate
 * recommended queries for them, plus a pass that counts extracted text older than a configured
 * interval. Each batch method first passes the same gates (OS version, remote feature switch,
 * resource support, AI ask support). It then pulls document metadata from the database, starting
 * at a cursor held by the lazily built ExtractTextWriter, writes results through that writer, and
 * asks mWork whether another batch may run. The writer is the shared state: its textExtractLastDoc
 * and queryGeneratedLastDoc positions decide where each fetch starts, and it is flushed once after
 * each loop ends. Skipped runs return true; the batch methods return false only on a caught
 * exception or a failed query write.
 */
package com.oplus.oss.bussiness.general.work

import android.content.Context
import androidx.work.WorkerParameters
import com.oplus.os.OplusBuild
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.indexengine.ExtractTextWriter
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient
import com.oplus.oss.enginecore.searchengine.query.plugin.TextReviewManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import kotlin.math.min

abstract class TextExtractAbstractWork(context : Context,workerParams: WorkerParameters) :
    VectorizeAbstractWork(context,workerParams){
    /**
     * Built on first use and never rebuilt. It stays null when ConfigManager has no index config
     * for mResourceId; then both batch methods return true before fetching anything, and the fetch
     * helpers return an empty list.
     */
    private val extractTextWriter: ExtractTextWriter? by lazy {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId) ?: return@lazy null
        ExtractTextWriter(mResourceId, mResource, aiCapability, indexConfig)
    }
    /**
     * A getter, so it is recomputed on every read: 10 documents per fetch for the AI memory
     * resource, 100 for any other.
     */
    private val batchSize get() = if (RESOURCE_AI_MEMORY == mResource) 10 else 100

    /**
     * Reads up to limit metadata records with the given fields, starting from the writer's
     * queryGeneratedLastDoc position, and drops null entries. It returns null if the database
     * returns null. Both callers treat null and empty alike, as having no more work.
     */
    private fun getNullQueryDocs(limit:Int, fieldsName:Array<String>): List<FieldStore>? {
        extractTextWriter?.let {
            val lastDoc = it.queryGeneratedLastDoc
            val docs = DatabaseManager.getInstance().getMetaDatas(mResourceId, lastDoc, limit, fieldsName)?.filterNotNull()
            DmpLog.debug(TAG, "getNullQueryDocs res=$mResourceId, lastDoc=$lastDoc, size=${docs?.size}")
            return docs
        } ?: run {
            return emptyList()
        }
    }

    /**
     * Same as getNullQueryDocs but starts from textExtractLastDoc, so text extraction and query
     * generation move through the same resource independently.
     */
    private fun getNullTextDocs(limit:Int, fieldsName:Array<String>): List<FieldStore>? {
        extractTextWriter?.let {
            val lastDoc = it.textExtractLastDoc
            val docs = DatabaseManager.getInstance().getMetaDatas(mResourceId, lastDoc, limit, fieldsName)?.filterNotNull()
            DmpLog.debug(TAG, "getNullTitleDocs res=$mResourceId, lastDoc=$lastDoc, size=${docs?.size}")
            return docs
        } ?: run {
            return emptyList()
        }
    }

    /**
     * doQueryGeneratedWork checks this after documents are found and before any are written;
     * returning false makes that run skip with true. The default lets it run.
     */
    open fun checkForQueryGenerated(): Boolean = true

    /**
     * A false result makes both batch methods return true without touching the database or
     * plugins.
     */
    private fun preCheck(): Boolean {
        // 37 is the ValbeRen version code the message below refers to as 16
        if (OplusBuild.getOplusOSVERSION() < 37) {
            DmpLog.info(TAG, "OSVersion is lower than 16, not support query recommend")
            return false
        }
        if (!RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().featureSwitch) {
            DmpLog.info(TAG, "skip work of [$mResource], feature offline")
            return false
        }
        if (!recommendQueryEnable()) {
            DmpLog.info(TAG, "skip work of [$mResource], preConditionCheck invalid")
            return false
        }
        return true
    }

    /**
     * Uses the inherited supportResources set, whereas doTextUnfreezeWork checks
     * TextExtractor.getSupportedResources() instead.
     */
    private fun recommendQueryEnable(): Boolean {
        if (!supportResources.contains(mResource)) {
            DmpLog.info(TAG, "query recommend preConditionCheck false mResource : $mResource is not supported")
            return false
        }

        if (!DMPInfo.getInstance().isAiAskSupported()) {
            DmpLog.info(TAG, "query recommend preConditionCheck false, ai ask not support")
            return false
        }
        return true
    }

    override fun doTextExtractWork() : Boolean {
        if (!preCheck()) return true
        val startTime = System.currentTimeMillis()
        var processNum = 0L
        var result = true
        var batchTimes = 0
        var lastDoc = -1
        // The field list is built only when the writer exists, so every later use of
        // extractTextWriter in this method sees the same non-null instance.
        val fieldsName = extractTextWriter?.let { TextExtractor.createExtractor(mResource).getFieldNames() } ?: run {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource], invalid config")
            return true
        }
        val perLimit = min(workLimit, batchSize)
        // The first batch is fetched before any plugin is initialised, so a resource with nothing
        // pending skips without loading the extractor or the reviewer.
        var nullTitleDocs = getNullTextDocs(perLimit, fieldsName)
        if (nullTitleDocs.isNullOrEmpty()) {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource]," +
                " doTextExtract Work has no Docs, nullTitleDocs is nullOrEmpty")
            return true
        }

        if (!TextExtractClient.initExtractor(applicationContext)) {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource]," +
                " get extractor failed, keyword extract plugin is not available")
            return true
        }
        // The reviewer is acquired after every early return, so none of them needs a release; it
        // is released after the loop, whether or not an exception was caught.
        val reviewer = TextReviewManager.acquire(applicationContext) ?: run {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource]," +
                " get reviewer failed, content review plugin is not available")
            return true
        }

        DmpLog.info(TAG, "query-recommend: do textExtractWork for [$mResource] limit $workLimit")
        // Index of the pass whose refetch takes only the remainder. For example, workLimit 250 and
        // batchSize 100 give batchLimit 2, and the fetch after pass 2 asks for 250 mod 100 = 50
        // documents.
        val batchLimit = (workLimit / batchSize)
        try {
            do {
                // The post-increment compares the count from before this pass, so the guard trips
                // once 801 passes have already run, and it marks the work finished.
                if (batchTimes++ > ONCE_REQUEST_MAX_BATCH_TIMES) {
                    DmpLog.warn(TAG, "Should not execute times > $ONCE_REQUEST_MAX_BATCH_TIMES," +
                        " please check textExtractWork for [$mResource]!")
                    mFinished = true
                    break
                }
                if (nullTitleDocs.isNullOrEmpty()) {
                    DmpLog.info(TAG, "finish textExtractWork for [$mResource] on batch $batchTimes, empty data")
                    mFinished = true
                    break
                }
                extractTextWriter?.writeExtractDocs(nullTitleDocs, reviewer)
                processNum += nullTitleDocs.size
                // Gets the running total, not this batch's size, so mWork can weigh the whole run
                // so far.
                val moreBatch = mWork.canExecMoreBatch(mResource, mMethod, processNum.toInt())
                // 2: the battery state asks to cancel the work
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork()
                    BuriedManager.getInstance().addWorkStatus(id, "status:do end, battery more cancel work, " +
                        " textExtractWork for [$mResource]")
                }
                DmpLog.debug(TAG, "do textExtractWork for [$mResource] iterate $batchTimes, moreBatch $moreBatch")
                // 0: another batch may run
                if (0 == moreBatch) {
                    // The remainder applies only when workLimit exceeds one batch and this is pass
                    // batchLimit. Any other pass, and every pass when workLimit is at most
                    // batchSize, fetches perLimit again.
                    val currentBatch = if (workLimit > batchSize && batchTimes == batchLimit) {
                        workLimit.mod(batchSize)
                    } else {
                        perLimit
                    }
                    // An exact multiple of batchSize leaves no remainder; stop without finishing.
                    if (currentBatch == 0) {
                        break
                    }
                    nullTitleDocs = getNullTextDocs(currentBatch, fieldsName)
                    // An empty refetch means the cursor has reached the end, so the run counts as
                    // finished.
                    mFinished = nullTitleDocs.isNullOrEmpty()
                    if (mFinished) {
                        break
                    }
                } else {
                    // Any value other than 0 ends the loop, including 2 after all work has been
                    // cancelled above.
                    break
                }
            } while(true)
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "do textExtractWork for [$mResource] failed, exception:", e)
            result = false
        }
        // The cursor is read before the flush and kept only for the summary line.
        lastDoc = extractTextWriter?.textExtractLastDoc ?: -1
        extractTextWriter?.flush()
        TextReviewManager.release()

        val spendTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do textExtractWork for [$mResource] done, executed $batchTimes times" +
            "cost ${spendTime}ms")
        // The summary is stored in AIAskEvent.extraInfo under mResource.
        if (batchTimes > 0) {
            val summary = "processNum=$processNum, lastDoc=$lastDoc, result=$result"
            AIAskEvent.extraInfo.put(mResource, summary)
        }
        return result
    }

    /**
     * Follows the same loop as doTextExtractWork, but it uses no extractor or reviewer plugin and
     * advances queryGeneratedLastDoc. It caps the AI memory resource at a remote request limit and
     * stops with false as soon as a write fails.
     */
    override fun doQueryGeneratedWork(): Boolean {
        if (!preCheck()) {
            return true
        }
        DmpLog.info(TAG, "query-recommend: start query generate work")
        val startTime = System.currentTimeMillis()
        var processNum = 0L
        var result = true
        var batchTimes = 0

        val fieldsName = extractTextWriter?.let { TextExtractor.createExtractor(mResource).getFieldNames() } ?: run {
            DmpLog.info(TAG, "query-recommend: skip QueryGeneratedWork of [$mResource], invalid config")
            return true
        }

        // For example, AI memory with workLimit 35 and a remote maximum of 25 gives limit 25;
        // other resources use workLimit unchanged.
        val limit = if (mResource == RESOURCE_AI_MEMORY) {
            workLimit.coerceAtMost(RUSManager.getInstance()
                .getRUSConfig().getAISearchConfig().getRecommendQueryConfig().queryRecommendRequestMaxTimes)
        } else {
            workLimit
        }

        val perLimit = min(limit, batchSize)
        var nullQueryDocs = getNullQueryDocs(perLimit, fieldsName)
        if (nullQueryDocs.isNullOrEmpty()) {
            DmpLog.info(TAG, "query-recommend: skip QueryGeneratedWork of [$mResource], empty data")
            return true
        }
        if (!checkForQueryGenerated()) {
            DmpLog.info(TAG, "query-recommend: skip QueryGeneratedWork of [$mResource]," +
                " plugin not satisfied")
            return true
        }
        DmpLog.info(TAG, "do QueryGeneratedWork for [$mResource] limit $limit")

        // With limit 25 and batchSize 10, maxBatchTimes is 2, so the fetch after pass 2 asks for
        // 25 mod 10 = 5 documents.
        val maxBatchTimes = limit / batchSize

        val lastDoc: Int

        try {
            while (true) {
                // Checked before the pass counter moves. In the 25-document example, processNum
                // reaches 25 after pass 3, and the next pass stops here.
                if (mResource == RESOURCE_AI_MEMORY && processNum >= limit) {
                    DmpLog.info(TAG, "aimemory request limit, workProcessNum = $processNum")
                    break
                }
                if (batchTimes++ > ONCE_REQUEST_MAX_BATCH_TIMES) {
                    DmpLog.warn(TAG, "Should not execute times > $ONCE_REQUEST_MAX_BATCH_TIMES," +
                        " please check QueryGeneratedWork for [$mResource]!")
                    mFinished = true
                    break
                }
                if (nullQueryDocs.isNullOrEmpty()) {
                    DmpLog.info(TAG, "finish QueryGeneratedWork for [$mResource] on batch $batchTimes, empty data")
                    mFinished = true
                    break
                }
                // A false write returns at once, so the flush and the summary below do not run for
                // this call; a null writer cannot reach this line.
                if (extractTextWriter?.writeQueryDocs(nullQueryDocs) == false) {
                    DmpLog.error(TAG, "doQueryGenerateWork false, return")
                    return false
                }
                processNum += nullQueryDocs.size
                val moreBatch = mWork.canExecMoreBatch(mResource, mMethod, processNum.toInt())
                // 2: the battery state asks to cancel the work
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork()
                    BuriedManager.getInstance().addWorkStatus(id, "status:do end, battery more cancel work, " +
                        " QueryGeneratedWork for [$mResource]")
                }
                DmpLog.debug(TAG, "do QueryGeneratedWork for [$mResource] iterate $batchTimes, moreBatch $moreBatch")
                // 0: another batch may run
                if (0 == moreBatch) {
                    // For a default resource with limit 300, maxBatchTimes is 3 and 300 mod 100 is
                    // 0, so the zero check below ends the loop after pass 3.
                    val currentBatch = if (limit > batchSize && batchTimes == maxBatchTimes) {
                            limit.mod(batchSize)
                        } else {
                            perLimit
                    }
                    // A limit that is an exact multiple of batchSize leaves no remainder to fetch;
                    // stop here without marking the work finished.
                    if (currentBatch == 0) {
                        break
                    }
                    nullQueryDocs = getNullQueryDocs(currentBatch, fieldsName)
                    mFinished = nullQueryDocs.isNullOrEmpty()
                    if (mFinished) {
                        break
                    }
                } else {
                    break
                }
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "do QueryGeneratedWork for [$mResource] failed, exception:", e)
            result = false
        }
        // Assigned exactly once, after the try, whatever path the loop took.
        lastDoc = extractTextWriter?.queryGeneratedLastDoc ?: -1
        extractTextWriter?.flush()

        val spendTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do QueryGeneratedWork for [$mResource] done, executed $batchTimes times" +
            " cost ${spendTime}ms")
        if (batchTimes > 0) {
            val summary = "processNum=$processNum, lastDoc=$lastDoc, result=$result"
            AIAskEvent.extraInfo.put(mResource, summary)
        }
        return result
    }

    /**
     * Repeats the OS and feature-switch gates of preCheck, but checks resource support against
     * TextExtractor's list rather than supportResources. It always returns true, even when the
     * count fails.
     */
    override fun doTextUnfreezeWork(): Boolean {
        when {
            OplusBuild.getOplusOSVERSION() < 37 -> {
                DmpLog.info(TAG, "OSVersion is lower than 16, not support query recommend")
                return true
            }
            !RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().featureSwitch -> {
                DmpLog.info(TAG, "skip textUnfreezeWork of [$mResource], feature offline")
                return true
            }
        }

        val startTime = System.currentTimeMillis()
        when {
            !TextExtractor.getSupportedResources().contains(mResource) -> {
                DmpLog.info(TAG, "skip do textUnfreezeWork of [$mResource], invalid resource")
                return true
            }
            !DMPInfo.getInstance().isAiAskSupported() -> {
                DmpLog.info(TAG, "TextUnfreezeWork false, ai ask not support")
                return true
            }
        }
        // The cutoff is the start time minus this interval. For example, a start of 1,000,000 ms
        // and an interval of 600,000 give 400,000.
        val delta = RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().unfreezeInterval
        // The count is only logged; an exception is logged and counted as 0.
        val unfreezeNum = try {
            DatabaseManager.getInstance().countExtractTextByDoc(mResourceId, startTime - delta)
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "do textUnfreezeWork for [$mResource] failed, exception:", e)
            0
        }
        val spendTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do textUnfreezeWork for [$mResource] done, cost ${spendTime}ms, unfreeze $unfreezeNum instances")
        return true
    }

    /**
     * The three text work names always get false; any other work name keeps the parent's answer.
     */
    override fun needExtras(): Boolean {
        val superNeedExtras = super.needExtras()
        return if (mWork.getWork() == "textExtractWork" ||
            mWork.getWork() == "textUnfreezeWork" ||
            mWork.getWork() == "queryGeneratedWork") {
            false
        } else {
            superNeedExtras
        }
    }

    companion object {
        private const val TAG = "TextExtractAbstractWork"
        /**
         * Upper bound on loop passes in one call, separate from workLimit.
         */
        private const val ONCE_REQUEST_MAX_BATCH_TIMES = 800
        /**
         * Compared with mResource to select the batch size of 10 and the remote request cap.
         */
        private const val RESOURCE_AI_MEMORY = "com.oplus.aimemory#donate_AIMemory"
    }
}
