/*
 * Runs the text-processing background jobs for one resource: query generation, text extraction,
 * extract unfreezing, and document-level and chunk-level content review. Each do*Work method first
 * runs its gate checks and returns true when a gate fails, so the work is skipped rather than
 * failed. The four batch methods then pull a first batch from DatabaseManager and loop. Each pass
 * hands the batch to the lazily built ExtractTextWriter or TextReviewWriter, adds it to a running
 * count, and asks mWork.canExecMoreBatch whether to continue. A further batch is fetched only when
 * that call returns 0. The loops set the shared mFinished flag when a batch comes back empty or
 * the iteration guard trips, and the methods that use TextReviewManager acquire a reviewer before
 * the loop and release it afterwards.
 */
package com.oplus.oss.bussiness.general.work

import android.content.Context
import android.util.Pair
import androidx.work.WorkerParameters
import com.oplus.os.OplusBuild
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.indexengine.ExtractTextWriter
import com.oplus.oss.enginecore.indexengine.TextReviewWriter
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor
import com.oplus.oss.enginecore.searchengine.query.plugin.TextExtractClient
import com.oplus.oss.enginecore.searchengine.query.plugin.TextReviewManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.server.AiSearchRequestHandler
import kotlin.math.min

abstract class TextProcessAbstractWork(context: Context, workerParams: WorkerParameters) :
    VectorizeAbstractWork(context, workerParams) {

    companion object {
        private const val TAG = "TextProcessAbstractWork"
        /**
         * Upper bound on one review batch; getReviewBatchSize caps workLimit at this value.
         */
        private const val MAX_CHUNK_REVIEW_BATCH_SIZE = 100
    }


    /**
     * 获取指定检索项的未进行query-recommend处理的doc，用于后续query生成
     * @param limit [Int] 处理数量限制
     * @param extractors [Array<String>] 待查询的字段
     * @return [List<FieldStore>?] doc数据
     */
    private fun getNullQueryDocs(limit: Int, extractors: Array<String>): List<FieldStore>? {
        // The writer's queryGeneratedLastDoc marker is passed to getMetaDatas along with the limit
        // and field names; without a writer there is no marker, so an empty list comes back
        // instead of a query.
        val lastDoc = extractTextWriter?.queryGeneratedLastDoc ?: return emptyList()
        val res = DatabaseManager.getInstance().getMetaDatas(mResourceId, lastDoc, limit, extractors)
        // Null entries are dropped. A null database result stays null, and callers treat it like
        // an empty list through isNullOrEmpty.
        val nullQueryDocs = res?.filterNotNull()
        DmpLog.debug(TAG, "getNullQueryDocs res=${mResourceId}, lastDoc=$lastDoc, size=${nullQueryDocs?.size}")
        return nullQueryDocs
    }

    /**
     * 获取指定检索项的未进行文本提取的doc
     * @param limit [Int] 处理数量限制
     * @param extractors [Array<String>] 待查询的字段
     * @return [List<FieldStore>?] doc数据
     */
    private fun getNullTextDocs(limit: Int, extractors: Array<String>): List<FieldStore>? {
        // Same lookup as getNullQueryDocs, but it uses the writer's textExtractLastDoc marker, so
        // extraction and query generation keep separate positions.
        val lastDoc = extractTextWriter?.textExtractLastDoc ?: return emptyList()
        val res = DatabaseManager.getInstance().getMetaDatas(mResourceId, lastDoc, limit, extractors)
        val nullTextDocs = res?.filterNotNull()
        DmpLog.debug(TAG, "getNullTitleDocs res=${mResourceId}, lastDoc=$lastDoc, size=${nullTextDocs?.size}")
        return nullTextDocs
    }

    /**
     * 获取指定检索项的未进行内容审核处理的chunk
     * @param limit [Int] 处理数量限制
     * @return [List<Pair<Int, Int>>?] chunk数据
     */
    private fun getUnreviewedChunks(limit: Int, docIds: ArrayList<String>?): List<Pair<Int, Int>>? {
        // A zero or negative limit returns null without a query. The review loops depend on this:
        // a remainder of 0 from workLimit.mod(...) makes the next fetch null, and the loop ends as
        // finished.
        if (limit <= 0) {
            return null
        }
        textReviewWriter ?: return null
        // docIds is passed straight through; a null list means no ids were supplied in the work
        // extras.
        val unreviewedChunks = DatabaseManager.getInstance().getUnreviewedChunkIds(mResourceId, limit, docIds)
        val filteredUnreviewedChunks = unreviewedChunks?.filterNotNull()
        DmpLog.debug(TAG, "getUnreviewedChunks res=${mResourceId}, size=${filteredUnreviewedChunks?.size}")
        return filteredUnreviewedChunks
    }

    /**
     * 获取指定检索项的未进行内容审核处理的doc
     * @param limit [Int] 处理数量限制
     * @param fields [Array<String>] 待处理的原字段名，如name
     * @return [List<FieldStore>?] doc数据
     */
    private fun getUnreviewedDocs(limit: Int, fields: Array<String>, docIds: ArrayList<String>?): List<FieldStore>? {
        // Same limit guard as getUnreviewedChunks; fields chooses which original fields are read
        // for each doc.
        if (limit <= 0) {
            return null
        }
        textReviewWriter ?: return null
        val unreviewedDocs = DatabaseManager.getInstance().getUnreviewedMetaDatas(mResourceId, limit, fields, docIds)
        val filteredUnreviewedDocs = unreviewedDocs?.filterNotNull()
        DmpLog.debug(TAG, "getUnreviewedDocs res=${mResourceId}, size=${filteredUnreviewedDocs?.size}")
        return filteredUnreviewedDocs
    }

    override fun needExtras(): Boolean {
        // Starts from the parent's answer and can only turn it off. The three ai ask work names
        // and the two review work names force false, and any other work name keeps the inherited
        // value.
        var needExtras = super.needExtras()
        if (mWork.getWork() == "textExtractWork" ||
            mWork.getWork() == "textUnfreezeWork" ||
            mWork.getWork() == "queryGeneratedWork") {
            needExtras = false // ai ask的任务不使用extras
        }
        if (mWork.getWork() == "docTextReviewWork" ||
            mWork.getWork() == "chunkTextReviewWork") {
            needExtras = false // 内容审核任务不使用extras
        }
        return needExtras
    }

    private fun getBatchSize(): Int {
        // The aimemory donate resource is handled ten at a time and every other resource a hundred
        // at a time. The query and extract loops use this both as the batch size and as the
        // divisor for their last-batch remainder.
        return if (mResource == "com.oplus.aimemory#donate_AIMemory") {
            10
        } else {
            100
        }
    }

    private fun getReviewBatchSize(): Int {
        // For example, workLimit 40 gives 40 and workLimit 250 gives 100.
        return workLimit.coerceAtMost(MAX_CHUNK_REVIEW_BATCH_SIZE)
    }

    /**
     * query-recommend 前置条件判断
     * 资源受支持且支持ai ask时，执行query-recommend；
     * 否则后续所有query-recommend任务直接过滤
     */
    private fun recommendQueryEnable(): Boolean {
        // Both conditions must hold: the resource must be in TextExtractor's supported list, and
        // the device must report ai ask support.
        if (mResource !in TextExtractor.getSupportedResources()) {
            DmpLog.info(TAG, "query recommend preConditionCheck false mResource : $mResource is not supported")
            return false
        }
        if (!DMPInfo.getInstance().isAiAskSupported()) {
            DmpLog.info(TAG, "query recommend preConditionCheck false, ai ask not support")
            return false
        }
        return true
    }

    private fun preCheck(): Boolean {
        // Checks run in order and stop at the first failure: the ask setting, the OS version
        // floor, the remote feature switch, then recommendQueryEnable. A false result makes
        // doQueryGeneratedWork and doTextExtractWork return true, so the work counts as done.
        val context: Context = ContextUtils.getContext()
        if (!AISearchSettingData.askEnable(context)) {
            DmpLog.info(TAG, "aiSearch button not open")
            return false
        }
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
     * AI Search 内容审核启用条件
     */
    private fun preCheckForReviewWork(): Boolean {
        // Uses the same supported-resource list as recommendQueryEnable, but does not check the
        // ask setting or the remote switch.
        if (mResource !in TextExtractor.getSupportedResources()) {
            DmpLog.info(TAG, "preCheckForReviewWork done, mResource : $mResource is not supported")
            return false
        }
        // The AI gate passes when ai ask is supported or the handler reports availability, and
        // aiCapability must also be supported. For example, ask unsupported but available, with
        // capability supported, passes.
        if ((!AiSearchRequestHandler.availability.isAiAskSupported() && !AiSearchRequestHandler.availability.isAvailable()) ||
            !aiCapability.isSupported()) {
            DmpLog.info(TAG, "preCheckForReviewWork for [$mResource] done, AI search not supported")
            return false
        }
        return true
    }

    override fun doQueryGeneratedWork(): Boolean {
        if (!preCheck()) {
            return true
        }
        DmpLog.info(TAG, "query-recommend: start query generate work")
        val startTime = System.currentTimeMillis()
        // A null extractTextWriter (no index config or no extract config for the resource) sends
        // control into run, which returns true from the whole method.
        val extractors = extractTextWriter?.let { TextExtractor.createExtractor(mResource).getFieldNames() } ?: run {
            DmpLog.info(TAG, "query-recommend: skip QueryGeneratedWork of [$mResource], invalid config")
            return true // 配置失效不影响后续work执行
        }
        // For the aimemory donate resource, the count is also capped by the remote
        // queryRecommendRequestMaxTimes; other resources use workLimit alone.
        val limit: Int = if (mResource == "com.oplus.aimemory#donate_AIMemory") {
            min(workLimit, RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().queryRecommendRequestMaxTimes)
        } else {
            workLimit
        }
        // The first fetch never exceeds one batch; for example, limit 25 with batch size 10
        // fetches 10.
        val batchLimit = min(limit, getBatchSize())
        var docs = getNullQueryDocs(batchLimit, extractors)
        if (docs.isNullOrEmpty()) {
            DmpLog.info(TAG, "query-recommend: skip QueryGeneratedWork of [$mResource], empty data")
            return true
        }

        DmpLog.info(TAG, "do QueryGeneratedWork for [$mResource] limit $limit")
        // Number of full batches in limit. The loop compares it with executedTimes to decide when
        // to fetch only the remainder. For aimemory with limit 25 and batch size 10, the threshold
        // is 2, so fetches of 10, 10, then 25 mod 10 = 5 follow; at the top of the next pass
        // workProcessNum is 25 and the loop breaks.
        val executedTimesThreshold = limit / getBatchSize()
        var executedTimes = 0
        var workProcessNum = 0L
        var taskResult = true
        try {
            while (true) {
                // Only the aimemory resource is stopped by count here, and this exit leaves
                // mFinished unchanged.
                if (mResource == "com.oplus.aimemory#donate_AIMemory" && workProcessNum >= limit) {
                    DmpLog.info(TAG, "aimemory request limit, workProcessNum = $workProcessNum")
                    break
                }
                // 防止死循环
                if (executedTimes++ > 800) {
                    // executedTimes is compared before it is incremented, so the guard trips on
                    // the pass that follows 801 earlier passes. It also means executedTimes is
                    // already 1 while the first batch is handled, which the threshold test below
                    // relies on.
                    DmpLog.warn(TAG, "Should not execute times > 800, please check QueryGeneratedWork for [$mResource]!")
                    mFinished = true
                    break
                }
                if (!docs.isNullOrEmpty()) {
                    // A false write ends the method with false at once, which skips the flush,
                    // cost log and event record below. A null writer yields null, which is not
                    // false, so the loop carries on.
                    if (extractTextWriter?.writeQueryDocs(docs) == false) {
                        DmpLog.error(TAG, "doQueryGenerateWork false, return")
                        return false // 写入失败，不进行后续操作
                    }
                    workProcessNum += docs.size

                    // 电量管理
                    val canExecMoreBatch: Int = mWork.canExecMoreBatch(mResource, mMethod, workProcessNum.toInt())
                    // On 2, all scheduled work is cancelled and a status is recorded. The loop
                    // then still ends through the non-zero branch, leaving mFinished false.
                    if (2 == canExecMoreBatch) {
                        WorkManagerFactory.cancelAllWork()
                        BuriedManager.instance.addWorkStatus(
                            id,
                            "status:do end, battery more cancel work,  QueryGeneratedWork for [" + mResource + "]"
                        )
                    }

                    DmpLog.debug(TAG, "do QueryGeneratedWork for [$mResource] iterate $executedTimes, moreBatch $canExecMoreBatch")
                    if (canExecMoreBatch == 0) {
                        // After executedTimesThreshold batches, the next fetch asks only for the
                        // remainder of limit; otherwise a full batchLimit is fetched. The limit >
                        // batch size test keeps a small limit, such as 8 with batch size 10, off
                        // this path.
                        val currentBatch = if (limit > getBatchSize() && executedTimes == executedTimesThreshold) {
                            limit.mod(getBatchSize()) // 最后一次的数量
                        } else {
                            batchLimit // 保证每次都获取到要执行的数据
                        }
                        // An exact multiple of the batch size leaves no remainder; stop without finishing.
                        if (currentBatch == 0) {
                            break
                        }
                        docs = getNullQueryDocs(currentBatch, extractors)
                        // An empty or null next batch is the normal finish and sets mFinished
                        // true; otherwise it resets it to false.
                        mFinished = docs.isNullOrEmpty()
                        if (mFinished) {
                            break // finished
                        }
                    } else {
                        break // 提前结束
                    }
                } else {
                    DmpLog.info(TAG, "finish QueryGeneratedWork for [$mResource] on batch $executedTimes, empty data")
                    mFinished = true
                    break // finished
                }
            }
        } catch (e: Exception) {
            // Any exception from a batch is logged and turned into a false result, but the flush
            // and event record below still run.
            DmpLog.errorWithThrowable(TAG, "do QueryGeneratedWork for [$mResource] failed, exception:", e)
            taskResult = false
        }
        // -1 marks a missing writer in the event summary.
        val lastDoc = extractTextWriter?.queryGeneratedLastDoc ?: -1
        // Flushes the writer once after the loop, whether the loop ended normally, early, or by
        // exception.
        extractTextWriter?.flush()
        val costTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do QueryGeneratedWork for [$mResource] done, executed $executedTimes times cost ${costTime}ms")
        // The summary is stored only when the loop body ran at least once, under the resource name
        // as key.
        if (executedTimes > 0) {
            val workResult = "processNum=$workProcessNum, lastDoc=$lastDoc, result=$taskResult"
            AIAskEvent.extraInfo[mResource] = workResult
        }
        return taskResult
    }

    override fun doTextExtractWork(): Boolean {
        // Uses the same gate as query generation, and a failure also returns true.
        if (!preCheck()) {
            return true
        }
        val startTime = System.currentTimeMillis()
        val extractors = extractTextWriter?.let { TextExtractor.createExtractor(mResource).getFieldNames() } ?: run {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource], invalid config")
            return true // 配置失效不影响后续work执行
        }
        // There is no per-resource request cap here: the batch is workLimit capped by
        // getBatchSize, so workLimit 250 gives 100.
        val limit = workLimit.coerceAtMost(getBatchSize())
        var docs = getNullTextDocs(limit, extractors)
        if (docs.isNullOrEmpty()) { // 无数据
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource], doTextExtract Work has no Docs, nullTitleDocs is nullOrEmpty")
            return true
        }

        // 初始化插件失败
        if (!TextExtractClient.initExtractor(applicationContext)) {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource], get extractor failed, keyword extract plugin is not available")
            return true
        }
        // The extractor plugin is initialised and a reviewer acquired only after a non-empty first
        // batch is found, so an empty resource touches neither. A missing reviewer ends the work
        // with true and needs no release.
        val reviewer = TextReviewManager.acquire(applicationContext)
        if (reviewer == null) {
            DmpLog.info(TAG, "query-recommend: skip textExtractWork of [$mResource], get reviewer failed, content review plugin is not available")
            return true
        }

        DmpLog.info(TAG, "query-recommend: do textExtractWork for [$mResource] limit $workLimit")
        // Same remainder scheme as query generation, but it divides workLimit rather than a capped
        // limit. With workLimit 250 and batch size 100, the first three fetches are 100, 100, then
        // 50.
        val executedTimesThreshold: Int = workLimit / getBatchSize()
        var executedTimes = 0
        var workProcessNum = 0L
        var taskResult = true
        try {
            while (true) {
                // 防止死循环
                if (executedTimes++ > 800) {
                    DmpLog.warn(TAG, "Should not execute times > 800, please check textExtractWork for [$mResource]!")
                    mFinished = true
                    break
                }
                if (!docs.isNullOrEmpty()) {
                    // 文本提取
                    extractTextWriter?.writeExtractDocs(docs, reviewer)
                    workProcessNum += docs.size

                    // 电量管理
                    val canExecMoreBatch: Int = mWork.canExecMoreBatch(mResource, mMethod, workProcessNum.toInt())
                    if (2 == canExecMoreBatch) {
                        WorkManagerFactory.cancelAllWork()
                        BuriedManager.instance.addWorkStatus(
                            id,
                            "status:do end, battery more cancel work,  textExtractWork for [" + mResource + "]"
                        )
                    }

                    DmpLog.debug(TAG, "do textExtractWork for [$mResource] iterate $executedTimes, moreBatch $canExecMoreBatch")
                    if (canExecMoreBatch == 0) {
                        val currentBatch = if (workLimit > getBatchSize() && executedTimes == executedTimesThreshold) {
                            workLimit.mod(getBatchSize()) // 最后一次的数量
                        } else {
                            limit // 保证每次都获取到要执行的数据
                        }
                        // An exact multiple of the batch size leaves no remainder; stop without finishing.
                        if (currentBatch == 0) {
                            break
                        }
                        docs = getNullTextDocs(currentBatch, extractors)
                        mFinished = docs.isNullOrEmpty()
                        if (mFinished) {
                            break // finished
                        }
                    } else {
                        break // 提前结束
                    }
                } else {
                    DmpLog.info(TAG, "finish textExtractWork for [$mResource] on batch $executedTimes, empty data")
                    mFinished = true
                    break // finished
                }
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "do textExtractWork for [$mResource] failed, exception:", e)
            taskResult = false
        }
        val lastDoc = extractTextWriter?.textExtractLastDoc ?: -1
        extractTextWriter?.flush()
        // Runs after the flush on every path that reached the loop, since exceptions inside the
        // loop are caught above.
        TextReviewManager.release()
        val costTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do textExtractWork for [$mResource] done, executed $executedTimes timescost ${costTime}ms")
        if (executedTimes > 0) {
            val workResult = "processNum=$workProcessNum, lastDoc=$lastDoc, result=$taskResult"
            AIAskEvent.extraInfo[mResource] = workResult
        }
        return taskResult
    }

    /**
     * Built on first use and then reused for this work object. It is null when the resource has no
     * index config or TextExtractor has no extract config for it, which makes both ai ask batch
     * jobs skip.
     */
    private val extractTextWriter: ExtractTextWriter? by lazy {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId) ?: return@lazy null
        if (!TextExtractor.hasExtractConfig(mResource)) {
            DmpLog.info(TAG, "skip creating ExtractTextWriter for [$mResource], extract config not found")
            return@lazy null
        }
        val aiCapability = this.aiCapability
        ExtractTextWriter(mResourceId, mResource, aiCapability, indexConfig)
    }
    private val textReviewWriter: TextReviewWriter? by lazy {
        // Built on first use from the resource id and name alone, with no config lookup.
        TextReviewWriter(mResourceId, mResource)
    }

    override fun doTextUnfreezeWork(): Boolean {
        // Applies the OS version and remote switch gates of preCheck but not the ask setting.
        // Every exit returns true, so later work still runs.
        if (OplusBuild.getOplusOSVERSION() < 37) {
            DmpLog.info(TAG, "OSVersion is lower than 16, not support query recommend")
            return true
        }
        if (!RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().featureSwitch) {
            DmpLog.info(TAG, "skip textUnfreezeWork of [$mResource], feature offline")
            return true
        }
        val startTime = System.currentTimeMillis()
        if (mResource !in TextExtractor.getSupportedResources()) {
            DmpLog.info(TAG, "skip do textUnfreezeWork of [$mResource], invalid resource")
            return true // 资源配置失效不影响后续work执行
        }
        if (!DMPInfo.getInstance().isAiAskSupported()) { // ai ask能力不满足
            DmpLog.info(TAG, "TextUnfreezeWork false, ai ask not support")
            return true // 不影响后续work执行
        }

        // 解冻超过unfreezeInterval时间的文本提取
        val updateTime = startTime - RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().unfreezeInterval
        var unfreezeNum = 0
        try {
            unfreezeNum = DatabaseManager.getInstance().countExtractTextByDoc(mResourceId, updateTime)
        } catch (e: Exception) {
            // A database exception is only logged; unfreezeNum stays 0 and the result is still
            // true.
            DmpLog.errorWithThrowable(TAG, "do textUnfreezeWork for [$mResource] failed, exception:", e)
        }
        val costTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do textUnfreezeWork for [$mResource] done, cost ${costTime}ms, unfreeze $unfreezeNum instances")
        return true // 不影响后续work执行
    }

    private fun getReviewFields(resource: String, docLevel: Boolean): Array<String> {
        if (docLevel) {
            return when (resource) {
                "file" -> arrayOf("title", "absolutePath")
                "com.coloros.filemanager#third_app_file" -> arrayOf("name", "source_name")
                "gallery" -> arrayOf("title", "bucket_name")
                "com.coloros.note#note" -> arrayOf("title")
                "com.oneplus.note#note" -> arrayOf("title")
                "com.oplus.aimemory#donate_AIMemory" -> arrayOf("notes", "title", "summary")
                "com.oplus.aimemory#billsDonate_Bills" -> arrayOf("purposeInfo", "merchantName", "productName", "remarks")
                "calendar" -> arrayOf("name")
                else -> {
                    arrayOf()
                }
            }
        } else {
            return when (resource) {
                "file" -> arrayOf("content")
                "com.coloros.note#note" -> arrayOf("content")
                "com.oneplus.note#note" -> arrayOf("content")
                "com.coloros.note#todo" -> arrayOf("content")
                "com.oneplus.note#todo" -> arrayOf("content")
                "calendarTodo" -> arrayOf("content")
                "com.oplus.aimemory#donate_AIMemory" -> arrayOf("dataText")
                "gallery" -> arrayOf("ocrContent")
                "calendar" -> arrayOf("description")
                else -> {
                    arrayOf()
                }
            }
        }
    }

    override fun doDocTextReviewWork(): Boolean {
        if (!preCheckForReviewWork()) { // 后续work不影响
            return true
        }

        val startTime = System.currentTimeMillis()
        // The index config is read here only to pass to reviewDocs; a missing one skips the work
        // with true.
        val indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId) ?: run {
            DmpLog.info(TAG, "skip docTextReviewWork of [$mResource], invalid indexConfig")
            return true // 配置失效不影响后续work执行
        }
        val reviewFields = getReviewFields(mResource, true)
        if (reviewFields.isEmpty()) {
            DmpLog.info(TAG, "skip docTextReviewWork of [$mResource], invalid doc fields")
            return true // 配置失效不影响后续work执行
        }
        // The optional docIds list from the work extras is passed to every fetch in this run; with
        // no extras it is null.
        val docIds = mExtras?.getStringArrayList("docIds")

        // For example, workLimit 250 gives 100 and workLimit 40 gives 40.
        val limit = getReviewBatchSize()
        var docs = getUnreviewedDocs(limit, reviewFields, docIds)
        if (docs.isNullOrEmpty()) { // 无数据
            DmpLog.info(TAG, "skip docTextReviewWork of [$mResource], unreviewedDocs is nullOrEmpty")
            return true
        }
        // The reviewer is acquired only after a non-empty first batch. From here, every path goes
        // through the release after the loop.
        val reviewer = TextReviewManager.acquire(applicationContext)
        if (reviewer == null) {
            DmpLog.info(TAG, "skip docTextReviewWork of [$mResource], get reviewer failed, content review plugin is not available")
            return true
        }

        DmpLog.info(TAG, "do docTextReviewWork for [$mResource] limit $workLimit docIds=${docIds?.joinToString()}")
        // With workLimit 250, the threshold is 2, so fetches of 100, 100 and 50 follow; the third
        // batch brings workProcessNum to 250, and the forced 4 below ends the loop. With workLimit
        // 200, the second batch already reaches 200, so the remainder fetch is never reached.
        val executedTimesThreshold: Int = workLimit / getReviewBatchSize()
        var executedTimes = 0
        var workProcessNum = 0L
        var taskResult = true
        try {
            while (true) {
                // 防止死循环
                if (executedTimes++ > 800) {
                    DmpLog.warn(TAG, "Should not execute times > 800, please check docTextReviewWork for [$mResource]!")
                    mFinished = true
                    break
                }
                if (!docs.isNullOrEmpty()) {
                    // 文本内容审核
                    textReviewWriter?.reviewDocs(docs, reviewer, reviewFields, indexConfig)
                    workProcessNum += docs.size

                    // 电量管理
                    var canExecMoreBatch: Int = mWork.canExecMoreBatch(mResource, mMethod, workProcessNum.toInt())
                    // Reaching workLimit replaces whatever canExecMoreBatch returned with 4. That
                    // non-zero value ends the loop through the else branch without setting
                    // mFinished, and it also bypasses the cancel-all path for 2.
                    if (workProcessNum >= workLimit) {
                        canExecMoreBatch = 4
                    }
                    if (2 == canExecMoreBatch) {
                        WorkManagerFactory.cancelAllWork()
                        BuriedManager.instance.addWorkStatus(
                            id,
                            "status:do end, battery more cancel work,  docTextReviewWork for [" + mResource + "]"
                        )
                    }

                    DmpLog.debug(TAG, "do docTextReviewWork for [$mResource] iterate $executedTimes, moreBatch $canExecMoreBatch")
                    if (canExecMoreBatch == 0) {
                        docs = getUnreviewedDocs(
                            if (workLimit > getReviewBatchSize() && executedTimes == executedTimesThreshold) {
                                workLimit.mod(getReviewBatchSize()) // 最后一次的数量
                            } else {
                                limit // 保证每次都获取到要执行的数据
                            },
                            reviewFields,
                            docIds
                        )
                        // A null here can also come from a limit of 0, since getUnreviewedDocs
                        // returns null for limit <= 0; it is treated as finished.
                        mFinished = docs.isNullOrEmpty()
                        if (mFinished) {
                            break // finished
                        }
                    } else {
                        break // 提前结束
                    }
                } else {
                    DmpLog.info(TAG, "finish docTextReviewWork for [$mResource] on batch $executedTimes, empty data")
                    mFinished = true
                    break // finished
                }
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "do docTextReviewWork for [$mResource] failed, exception:", e)
            taskResult = false
        }
        // Released once after the loop; because exceptions are caught above, this also runs after
        // a failed batch.
        TextReviewManager.release()
        val costTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do docTextReviewWork for [$mResource] done, executed $executedTimes timescost ${costTime}ms")
        return taskResult
    }

    override fun doChunkTextReviewWork(): Boolean {
        if (!preCheckForReviewWork()) { // 后续work不影响
            return true
        }

        val startTime = System.currentTimeMillis()
        // Chunk review reads the body fields from getReviewFields with docLevel false.
        val reviewFields = getReviewFields(mResource, false)
        if (reviewFields.isEmpty()) {
            DmpLog.info(TAG, "skip chunkTextReviewWork of [$mResource], invalid chunk fields")
            return true // 配置失效不影响后续work执行
        }
        val indexConfig = ConfigManager.getInstance().getChunkconfig(mResourceId)
        // Each review field is looked up in the resource's chunk config, and fields with no chunk
        // config or a null getter are dropped. A null chunk config makes every lookup null, so the
        // list ends up empty and the work is skipped.
        val chunkOnFields = reviewFields.map { field -> indexConfig?.getChunkOnFieldConfig(field) }.filterNotNull().filter { it.getter != null }
        if (chunkOnFields.isEmpty()) {
            DmpLog.info(TAG, "skip chunkTextReviewWork of [$mResource], invalid chunkOnFields")
            return true // 配置失效不影响后续work执行
        }
        // Runs before any chunk is fetched, even when no unreviewed chunks turn out to exist.
        DatabaseManager.getInstance().clearGroupIfNeeded(mResourceId, false)
        val docIds = mExtras?.getStringArrayList("docIds")

        val limit = getReviewBatchSize()
        // Chunks come back as Pair<Int, Int> values and go to reviewChunks unchanged, together
        // with the filtered chunkOnFields.
        var chunks = getUnreviewedChunks(limit, docIds)
        if (chunks.isNullOrEmpty()) { // 无数据
            DmpLog.info(TAG, "skip chunkTextReviewWork of [$mResource], unreviewedChunks is nullOrEmpty")
            return true
        }
        val reviewer = TextReviewManager.acquire(applicationContext)
        if (reviewer == null) {
            DmpLog.info(TAG, "skip chunkTextReviewWork of [$mResource], get reviewer failed, content review plugin is not available")
            return true
        }

        DmpLog.info(TAG, "do chunkTextReviewWork for [$mResource] limit $workLimit docIds=${docIds?.joinToString()}")
        // Same remainder scheme as the doc review, but chunks rather than docs count toward
        // workLimit.
        val executedTimesThreshold = workLimit / getReviewBatchSize()
        var executedTimes = 0
        var workProcessNum = 0L
        var taskResult = true
        try {
            while (true) {
                // 防止死循环
                if (executedTimes++ > 800) {
                    DmpLog.warn(TAG, "Should not execute times > 800, please check chunkTextReviewWork for [$mResource]!")
                    mFinished = true
                    break
                }
                if (!chunks.isNullOrEmpty()) {
                    // chunk文本内容审核
                    textReviewWriter?.reviewChunks(chunks, reviewer, chunkOnFields)
                    workProcessNum += chunks.size

                    // 电量管理
                    var canExecMoreBatch: Int = mWork.canExecMoreBatch(mResource, mMethod, workProcessNum.toInt())
                    // As in the doc review, reaching workLimit forces 4, so no further batch is
                    // fetched and mFinished stays false.
                    if (workProcessNum >= workLimit) {
                        canExecMoreBatch = 4
                    }
                    if (2 == canExecMoreBatch) {
                        WorkManagerFactory.cancelAllWork()
                        BuriedManager.instance.addWorkStatus(
                            id,
                            "status:do end, battery more cancel work,  chunkTextReviewWork for [" + mResource + "]"
                        )
                    }

                    DmpLog.debug(TAG, "do chunkTextReviewWork for [$mResource] iterate $executedTimes, moreBatch $canExecMoreBatch")
                    if (canExecMoreBatch == 0) {
                        chunks = getUnreviewedChunks(
                            if (workLimit > getReviewBatchSize() && executedTimes == executedTimesThreshold) {
                                workLimit.mod(getReviewBatchSize()) // 最后一次的数量
                            } else {
                                limit // 保证每次都获取到要执行的数据
                            },
                            docIds
                        )
                        // An empty result, or the null returned for a zero remainder, counts as
                        // finished.
                        mFinished = chunks.isNullOrEmpty()
                        if (mFinished) {
                            break // finished
                        }
                    } else {
                        break // 提前结束
                    }
                } else {
                    DmpLog.info(TAG, "finish chunkTextReviewWork for [$mResource] on batch $executedTimes, empty data")
                    mFinished = true
                    break // finished
                }
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "do chunkTextReviewWork for [$mResource] failed, exception:", e)
            taskResult = false
        }
        // Released once after the loop, including after a failed batch, since loop exceptions are
        // caught above.
        TextReviewManager.release()
        val costTime = System.currentTimeMillis() - startTime
        DmpLog.info(TAG, "do chunkTextReviewWork for [$mResource] done, executed $executedTimes timescost ${costTime}ms")
        return taskResult
    }

}
