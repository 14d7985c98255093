/*
 * An in-memory MatrixCursor that turns combined search results into rows, one per document or
 * chunk, filled from stored metadata, chunk configuration and text-review status. Construction
 * maps column names to indices and preloads review states for the docs and chunks in the list.
 * Rows are added later by initCursor, with passthrough items first and then the remainder up to a
 * limit. fillGroundTruthCursor, fillSimplifiedCursor, fillTimeSortRecallCursor and appendCursor
 * can add more. docIdsInCursor records the effectiveRank of placed documents so the fill paths
 * that check it skip them, and counters tally pass, fail and unreviewed rows.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.database.MatrixCursor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rule.TimeSortRecallRule
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.exception.AssembleCursorException
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.constants.ResourceFilter
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "AISearchSyncCursor"

/**
 * Initial capacity sums main results, boost results and the query's item count; MatrixCursor grows
 * beyond it if more rows are added.
 */
open class AISearchSyncCursor(val searchContext: SearchContext, private val resultList: CombinedResultList?, val columns: Array<String>) : MatrixCursor(columns, (resultList?.size ?: 0) + (resultList?.boostResults?.size ?: 0)+(resultList?.query?.getItemCount() ?: 0)), IAISearchCursor {

    val resID = searchContext.getSyntaxRequest().indexID
    private val chunkMetas = mutableListOf<ChunkIdentity>()        // chunk索引
    val res = searchContext.getSyntaxRequest().index
    /**
     * Set by initReview during construction: review status per doc id, per chunk id, and the first
     * chunk id of each doc-only result.
     */
    lateinit var docReviews:Map<Int,Int>
    lateinit var chunkReviews:Map<Int,Int?>
    lateinit var doc2FirstChunk:Map<Int,Int>
    /**
     * When true, getDocReview or getChunkReview returns 1 for every id without consulting the
     * maps.
     */
    var generalDocReview = false
    var generalChunkReview = false
    /**
     * Starts at the full result count; initCursor replaces it with the requested row budget, and
     * getLimitCount reports it.
     */
    private var limitCount = resultList?.size ?: 0
    /**
     * Holds the effectiveRank of each document already placed; fill paths read it so they do not
     * add the same document again.
     */
    private val docIdsInCursor = mutableSetOf<Int>()
    val columnMap :MutableMap<String,Int> = mutableMapOf()

    /**
     * Tallied by statistic() only for rows actually added: review 1 counts as pass, 0 as fail,
     * anything else as unreviewed.
     */
    var passSize:Int = 0
    private set
    var unreviewSize:Int = 0
    private set
    var failSize:Int = 0
    private set

    /** 优先直接填入游标的结果数量 */
    private var passthroughCount = 0

    /**
     * Read from the rule config on first use, which happens only in fillTimeSortRecallCursor.
     */
    private val timeSortRecallRule: TimeSortRecallRule? by lazy {
        ConfigManager.getInstance().ruleConfig.getCustomRecallRule().timeSortRecallRule
    }

    /**
     * Runs after the property initializers, so columnMap is filled before any row is built.
     * initReview must assign all three lateinit maps on every path, or later lookups throw.
     */
    init {
        columns.forEachIndexed { index, columnName ->
            this.columnMap[columnName] = index
        }
        initReview()
    }

    /**
     * Chunk-level rows merge doc and chunk status, so a doc marked 0 fails every one of its
     * chunks.
     */
    fun getTextReview(docId:Int, chunkId: Int):Int {
        val docReview = getDocReview(docId)
        val chunkReview = getChunkReview(chunkId)
        return mergeTextReview(docReview, chunkReview)
    }

    /**
     * For doc-level rows, when simplified is set or chunk review is blanket-passed, only the doc
     * status counts; otherwise the doc's first chunk is merged in when it is known. Example: doc 1
     * with first chunk 0 gives 0, and doc 1 with no chunk entry gives 1.
     */
    fun getTextReview(docId:Int, simplified:Boolean):Int{
        val docReview = getDocReview(docId)
        if(simplified || generalChunkReview){
            return docReview
        }
        val chunkId = doc2FirstChunk[docId]
        if(chunkId != null){
            val chunkReview = getChunkReview(chunkId)
            return mergeTextReview(docReview, chunkReview)
        }else{
            return docReview
        }
    }


    /**
     * Set once fillCursor completes or throws, so a later initCursor call adds no rows.
     */
    @Volatile
    private var isFillData:Boolean = false

    /**
     * Settings resources skip all lookups and pass everything. Otherwise a secondaryIds value of 0
     * or more marks a chunk: its docIds entry is the chunk id and its secondaryIds entry is the
     * parent doc. A negative value marks a plain doc, and boost doc ids join the doc set. Example:
     * docIds [7, 12] with secondaryIds [3, -1] queries doc reviews for {3, 12} and chunk reviews
     * for {7}. The first chunk of doc 12 is added when the resource is syncable.
     */
    private fun initReview(){
        val resultList = this.resultList
        if(resultList == null){
            docReviews = mapOf()
            chunkReviews = mapOf()
            doc2FirstChunk = mapOf()
            return
        }
        if (ResourceFilter.isSettingsResource(this.res)) {
            docReviews = mapOf()
            chunkReviews = mapOf()
            doc2FirstChunk = mapOf()
            generalDocReview = true
            generalChunkReview = true
            return
        }
        val startTime = System.currentTimeMillis()
        val docIds = resultList.docIds
        val secondaryIds = resultList.secondaryIds
        val docIdSet = mutableSetOf<Int>()
        val chunkIds = mutableSetOf<Int>()
        val docWithoutChunk = mutableSetOf<Int>()
        for (i in 0 until resultList.size) {
            if (secondaryIds[i] >= 0) {
                // 如果当前成员是 Chunk 类型，docId和chunkId映射后入集合B
                chunkIds.add(docIds[i])
                docIdSet.add(secondaryIds[i])
            } else {
                // 如果当前成员是doc类型，其docId单独入集合A
                docIdSet.add(docIds[i])
                docWithoutChunk.add(docIds[i])
            }
        }
        val simplifiedResult = resultList.boostResults
        if (simplifiedResult != null) {
            docIdSet.addAll(simplifiedResult.map { it.docId })
        } else {
            DmpLog.report("AISearchSyncCursor", "res=${this.res} null simplified list, skip")
        }
        if(ResourceFilter.isTodoResource(this.res)){
            docReviews = mapOf()
            generalDocReview = true
        }else if (docIdSet.isNotEmpty()) {
            // The !! assumes the adapter returns a map whenever the id set is non-empty.
            docReviews = MetaInfoTableAdapter.getReviewStatusByDocIds(resID, docIdSet.toIntArray())!!
        }else{
            docReviews = mapOf()
        }

        // Third-party resources pass every chunk. Only syncable resources look up the first chunk
        // of doc-only results, and those chunk ids are added to the chunk review query.
        if(ResourceFilter.isThirdPartyResource(this.res)) {
            chunkReviews = mapOf()
            doc2FirstChunk = mapOf()
            generalChunkReview = true
        } else{
            if (ResourceFilter.isSyncable(this.res)) {
                val docId2ChunkIdMap = ChunkInfoTableAdapter.getFirstChunkIdsByDocIds(resID, docWithoutChunk.toIntArray())
                doc2FirstChunk = docId2ChunkIdMap
                chunkIds.addAll(doc2FirstChunk.values)
            }else{
                doc2FirstChunk = mapOf()
            }
            if(chunkIds.isNotEmpty() ){
                chunkReviews = ChunkInfoTableAdapter.getReviewStatusByChunkIds(resID, chunkIds.toIntArray())
            }else{
                chunkReviews = mapOf()
            }
        }
        DmpLog.debug("AISearchSyncCursor", "res=${this.res} init text review cost ${System.currentTimeMillis() - startTime}ms")
    }


    /**
     * Call after construction to add the main rows. rawCount is the total row budget, and the
     * first passthroughCount of it goes to source-type-labelled results. An exception is logged
     * and marks the cursor filled so it is not retried, and rows already added stay.
     */
    open fun initCursor(rawCount: Int, passthroughCount:Int = 0){
        this.limitCount = rawCount
        this.passthroughCount = passthroughCount
        try {
            fillCursor()
        }catch (e:Exception){
            isFillData = true
            DmpLog.report("AISearchSyncCursor", "resource [${this.getResource()}]ai ask fill cursor error:${e.message}")
        }
    }


    /**
     * Adds boost results not yet in the cursor, up to the rule's maxSimplifiedRecall, filling only
     * the rule's fields for this index. It returns without rows if there is no list, no boost
     * results, no rule or no field list for the index. Review uses the doc status alone.
     */
    fun fillSimplifiedCursor(){
        val resultList = resultList ?: return
        val simplifiedResult = resultList.boostResults ?: return
        val rule = ConfigManager.getInstance().ruleConfig.getChunkSimplifiedRule() ?: return
        val fields = rule.simplifiedFields[searchContext.getSyntaxRequest().index] ?: return
        try {
            // 惰性序列：遍历时已加入游标的文档会被继续过滤
            val filteredResult = simplifiedResult.asSequence().filter {
                !it.effectiveRank.let { rank -> docIdsInCursor.contains(rank) }
            }.take(rule.maxSimplifiedRecall)
            DmpLog.info("AISearchSyncCursor", "fillSimplifiedCursor [${this.getResource()}] with field [${fields.joinToString()}], filtered size ${filteredResult.count()}")
            filteredResult.forEach {
                val rowData: Array<Any> = Array(columnMap.size) { "" }
                // docLevel
                putDocColumns(resID, rowData, it.docId, fields)
                // Passing chunkId -1 keeps putCustomColumns from writing chunkID and assetID.
                putCustomColumns(it.docId,-1, resID, it.flags, rowData, it,  getTextReview(it.docId, true))
                // 加入游标
                addRow(rowData)
                docIdsInCursor.add(it.effectiveRank)
            }
        } catch (e: Exception) {
            DmpLog.report(
                "AISearchSyncCursor",
                "fillSimplifiedCursor for $resID failed with cause ${e.message}"
            )
        }
    }

    /**
     * Takes rows from the shared limit: docs first, then chunks from what is left, each capped by
     * how many the query holds. Example: limit 5 with 3 docs and 4 chunks gives docQuota 3 and
     * chunkQuota 2, leaves limit at 0 and returns 5. The query's selected doc ids are then marked
     * as placed so later fills skip them.
     */
    public fun fillGroundTruthCursor(limit: AtomicInteger): Int{
        val query = this.resultList?.query ?: return 0
        val maxDocToFill = query.docInfos.size
        val maxChunkToFill = query.chunkInfos.size
        val docQuota: Int
        val chunkQuota: Int
        // 对共享计数器的读取与扣减放在同一临界区中
        synchronized(limit) {
            docQuota = limit.get().coerceAtMost(maxDocToFill)
            chunkQuota = limit.addAndGet(-docQuota).coerceAtMost(maxChunkToFill)
            limit.addAndGet(-chunkQuota)
        }

        this.appendRowsFromList(query.docInfos, docQuota)
        this.appendRowsFromList(query.chunkInfos, chunkQuota)
        docIdsInCursor.addAll(query.selectedDocIds)
        DmpLog.debug("AISearchSyncCursor", "fillGroundTruthCursor ${this.getResource()} with $docQuota docs and $chunkQuota chunks")
        return docQuota + chunkQuota
    }

    /**
     * Adds filter results for this resource only when contextAwareIntent is a key in the
     * resource's content patterns, and returns the number of rows added. It returns 0 in these
     * cases: no results, no pattern for the resource, an empty or unknown intent, no keywords or
     * fields, no index config, nothing left outside the cursor, or an exception.
     */
    fun fillTimeSortRecallCursor(contextAwareIntent:String): Int {
        val resultList = resultList
        val timeSortResults = resultList?.filterResults

        // null 检查
        if (timeSortResults == null || timeSortResults.isEmpty()) {
            DmpLog.debug("AISearchSyncCursor", "fillTimeSortCursor [${this.getResource()}]: mTimeSortResults is null or empty")
            return 0
        }

        // 获取当前搜索的 resource
        val currentResource = this.getResource()

        // 获取 contextAwareIntent 对应的配置
        val rule = this.timeSortRecallRule
        val resourcePattern = rule?.resourceContentPatterns?.get(currentResource)
        if(resourcePattern == null){
            return 0
        }

        // 获取内容标识列表和字段列表
        val intentType = if(contextAwareIntent.isNotEmpty() && resourcePattern.contentPatterns.containsKey(contextAwareIntent)){
            contextAwareIntent
        }else{
            null
        }
        if(intentType == null){
            DmpLog.debug("AISearchSyncCursor", "fillTimeSortCursor [${this.getResource()}]: contextAwareIntent=${contextAwareIntent} is not in contentPatterns")
            return 0
        }
        val patternIds = resourcePattern.contentPatterns[intentType]
        val fields = resourcePattern.fields
        // The limit is checked after each added match, so a limit of 0 or less still lets the
        // first match through before stopping.
        val maxLimitCount = resourcePattern.maxRecallLimit

        if (patternIds.isNullOrEmpty() || fields.isEmpty()) {
            return 0
        }

        return try {
            // 获取配置
            val indexConfig = ConfigManager.getInstance().getIndexConfig(resID)
            if (indexConfig == null) {
                DmpLog.report(
                    "AISearchSyncCursor",
                    "fillTimeSortCursor [${this.getResource()}] $intentType: getIndexConfig returned null for resID=$resID"
                )
                return 0
            }

            // 过滤掉已在游标中的文档
            val notInCursor = timeSortResults.filter { !docIdsInCursor.contains(it.effectiveRank) }
            if (notInCursor.isEmpty()) {
                DmpLog.info(
                    "AISearchSyncCursor",
                    "fillTimeSortCursor [${this.getResource()}] $intentType: all docs already in cursor"
                )
                return 0
            }

            val (matchedDocs, docsWithoutMetadata, docsNoKeywordMatch) =
                filterDocsByKeywords(notInCursor, patternIds, fields, indexConfig, maxLimitCount)

            DmpLog.info("AISearchSyncCursor", "fillTimeSortCursor [${this.getResource()}] intentType=${intentType}, total=${timeSortResults.size}, notInCursor=${notInCursor.size}, noMetadata=$docsWithoutMetadata, noKeywordMatch=$docsNoKeywordMatch, matched=${matchedDocs.size}")
            // 返回成功添加的文档数量
            matchedDocs.size
        } catch (e: Exception) {
            DmpLog.reportWithThrowable(
                "AISearchSyncCursor",
                "fillTimeSortCursor [${this.getResource()}] $intentType for $resID failed with cause ${e.message}",
                e
            )
            0
        }
    }

    // 任一字段包含任一关键词的文档加入游标，返回(命中文档, 无元数据数量, 无关键词命中数量)
    private fun filterDocsByKeywords(
        notInCursor: List<CombineDocInfo>,
        keywords: List<String>,
        fields: List<String>,
        indexConfig: IndexConfig,
        maxRecallLimit: Int
    ): Triple<List<CombineDocInfo>, Int, Int> {
        val matchedDocs = mutableListOf<CombineDocInfo>()
        var docsWithoutMetadata = 0
        var docsNoKeywordMatch = 0
        // Docs are scanned in filter-result order with one metadata read each, so the earliest
        // matches win once the limit is reached.
        for (docInfo in notInCursor) {
            // 获取文档元数据
            val docMetadata = DatabaseManager.getInstance().getMetaRecord(resID, docInfo.docId)
            if (docMetadata == null) {
                docsWithoutMetadata++
                DmpLog.report(
                    "AISearchSyncCursor",
                    "filterDocsByKeywords [${this.getResource()}] docID=${docInfo.docId} no metadata, skip"
                )
                continue
            }
            // 检查任一字段是否包含任意一个关键词
            val hasMatch = fields.any { fieldName ->
                val processedFieldName = if(fieldName.endsWith("Com")){
                    // A trailing "Com" is stripped before the store-field lookup, so a name such
                    // as "nameCom" reads the same stored value as "name".
                    fieldName.substring(0,fieldName.length-3)
                }else{
                    fieldName
                }

                val fieldId = indexConfig.getStoreFieldId(processedFieldName)

                // 检查 fieldId 是否有效
                if (fieldId == -1) {
                    DmpLog.report(
                        "AISearchSyncCursor",
                        "filterDocsByKeywords [${this.getResource()}] docID=${docInfo.docId}, fieldName=$fieldName not found (INVALID_ID)"
                    )
                    false
                } else {
                    // Non-string values count as empty and never match; matching is a
                    // case-sensitive substring test.
                    val fieldValueString = docMetadata.getFieldValue(fieldId.toShort()) as? String ?: ""
                    keywords.any { keyword -> fieldValueString.contains(keyword) }
                }
            }
            if (hasMatch) {
                // 匹配成功后添加doc数据到Cursor中
                this.addRowData(docInfo)
                docIdsInCursor.add(docInfo.effectiveRank)
                matchedDocs.add(docInfo)
                if (matchedDocs.size >= maxRecallLimit) {
                    break
                }
            } else {
                docsNoKeywordMatch++
            }
        }
        return Triple(matchedDocs, docsWithoutMetadata, docsNoKeywordMatch)
    }

    /**
     * Splits results by whether their flags resolve to a source type name. The first
     * passthroughCount labelled results are added, then up to limitCount minus passthroughCount
     * unlabelled ones. Example: limitCount 10, passthroughCount 3 and 5 labelled results give 3
     * labelled rows, then up to 7 unlabelled. Labelled results beyond passthroughCount are not
     * added here.
     */
    private fun fillCursor(){
        val resultList = this.resultList
        if( resultList== null || resultList.size == 0 || isFillData){
            return
        }
        // 按能否解析出sourceType将结果分为两组
        val labeledDocList = mutableListOf<CombineDocInfo>()
        val lawDocList = mutableListOf<CombineDocInfo>()
        resultList.forEach { docInfo ->
            val sourceType = StringMatchUtils.getSourceTypeName(docInfo.flags.toString())
            if (sourceType != null) {
                labeledDocList.add(docInfo)
            } else {
                lawDocList.add(docInfo)
            }
        }
        // 把符合条件的数据添加到游标
        this.appendRowsFromList(labeledDocList, passthroughCount)
        val passthroughResults = labeledDocList.take(passthroughCount).map { Pair(it.docId, it.sortRank) }
        this.docIdsInCursor.addAll(labeledDocList.take(passthroughCount).map { it.effectiveRank })

        // If passthroughCount exceeds limitCount this is negative and take() throws, and
        // initCursor catches the exception.
        val times = limitCount - passthroughCount
        // 剩余名额由其余结果补齐：AI记忆资源按(docId, sortRank)与透传结果去重，其他资源按已在游标中的文档去重
        val lawPick = lawDocList.asSequence()
            .filter{
                if(getResource() == "com.oplus.aimemory#donate_AIMemory"){
                    val result = Pair(it.docId, it.sortRank)
                    !passthroughResults.contains(result)
                }else{
                    !docIdsInCursor.contains(it.effectiveRank)
                }
            }
            .take(times)
            .toList()
        this.appendRowsFromList(lawPick, times)
        this.docIdsInCursor.addAll(lawPick.take(times).map { it.effectiveRank })
        this.isFillData = true
    }

    /**
     * A slice larger than the list adds every item; addRowData can still drop a row whose doc has
     * no metadata.
     */
    private fun appendRowsFromList(list: List<CombineDocInfo>, slice: Int){
        list.take(slice).forEach {
            // 添加查询结果
            this.addRowData(it)
        }
    }

    fun addChunkDataId(chunkUniData: ChunkIdentity){
        chunkMetas.add(chunkUniData)
    }


    // 将数据填充到MatrixCursor
    open fun addRowData(docInfo: CombineDocInfo) {
        // Cells this method does not write stay as empty strings.
        val rowData: Array<Any> = Array(columnMap.size) { "" }
        val sourceType = docInfo.flags
        val textReviewResult: Int
        val chunkId: Int
        val docId: Int
        // A negative sortRank marks a doc-level result whose id is docId; otherwise docInfo.docId
        // is the chunk id and sortRank the parent doc id.
        if (docInfo.sortRank < 0) {
            docId = docInfo.docId
            textReviewResult = this.getTextReview(docId, false)
            chunkId = -1
        } else {
            docId = docInfo.sortRank
            chunkId = docInfo.docId
            textReviewResult = this.getTextReview(docId, chunkId)
        }
        // A review of 0 is only logged; the row is still added.
        if (textReviewResult == 0) {
            DmpLog.info(
                "AISearchSyncCursor",
                "recall sensitive res=${res} doc=$docId chunk=$chunkId"
            )
        }
        val putted = if (docInfo.sortRank < 0) {
            // docLevel
            putDocColumns(resID, rowData, docId)
        } else {
            // chunkLevel
            putChunkColumns(resID, rowData, docInfo)
        }
        putCustomColumns(docId, chunkId, resID, sourceType, rowData, docInfo, textReviewResult)
        // Rows whose doc metadata is missing are dropped and not counted, even though their custom
        // columns were already computed.
        if(putted) {
            // 加入游标
            addRow(rowData)
            this.statistic(textReviewResult)
        }
    }

    /**
     * -1 means no stored status, which mergeTextReview treats as unreviewed.
     */
    fun getDocReview(docId: Int):Int{
        if (generalDocReview) {
            return 1
        }
        return docReviews[docId] ?: -1
    }

    fun getChunkReview(chunkId: Int):Int{
        if(generalChunkReview){
            return 1
        }
        return chunkReviews[chunkId] ?: -1
    }

    /**
     * Here the local docId holds docInfo.docId and the local chunkId holds docInfo.sortRank, the
     * parent doc id. getValue receives them in that order, and the doc columns come from the
     * parent.
     */
    fun putChunkColumns(i: Int, rowData: Array<Any>, docInfo: CombineDocInfo): Boolean {
        val chunkconfig = ConfigManager.getInstance().getChunkconfig(i)
        val docId = docInfo.docId
        val chunkId = docInfo.sortRank
        // 非docLevel的检索配置
        val chunkInvList = chunkconfig?.searchOnConfigs?.filterNot { it.isDocLevel() }?.toMutableList()
        // An empty list is only logged; the row then carries just the doc-level columns.
        if (chunkInvList.isNullOrEmpty()) {
            DmpLog.error("AISearchSyncCursor", "current resID:[$i] no chunkInvList,all docLevel")
        }
        // 按source找到对应的字段配置
        val chunkFieldConfigs =
            chunkInvList?.mapNotNull { chunkconfig?.getChunkOnFieldConfig(it.source) }?.toMutableList()
        // 由字段配置的处理器算出取值并填入对应列
        chunkFieldConfigs?.forEach {
            val columnValue =
                it.getGetProcessor().getValue(it, i, chunkId, docId)
            // getColumnNum throws if a configured field has no column, which aborts the current
            // fill.
            rowData[this.getColumnNum(it.fieldName)] = columnValue
        }

        // Whether the row is kept depends only on the parent doc's metadata.
        return putDocColumns(i, rowData, chunkId)
    }

    fun statistic(result:Int){
        when(result){
            0 -> {
                this.failSize ++
            }
            1 -> {
                this.passSize ++
            }
            else -> {
                this.unreviewSize ++
            }
        }
    }

    /**
     * A 0 on either side wins, then -1, else 1. Example: (1, -1) gives -1, and (-1, 0) gives 0.
     */
    fun mergeTextReview(docCheck:Int, chunkCheck:Int):Int{
         return if(docCheck == 0 || chunkCheck == 0){
            0
        }else if(docCheck == -1 || chunkCheck == -1){
            -1
        }else{
            1
        }
    }

    private fun addStoredByMetaData(resource: String, rowData: Array<Any>, metaData: FieldStore) {
        if (resource == "com.oplus.aimemory#donate_AIMemory") {
            // 暂不额外填充字段
        }
    }

    // 内部数据添加
    fun putDocColumns(resID: Int, rowData: Array<Any>, docID: Int, specificFieldName: List<String>? = null): Boolean {
        // 文档数据
        val chunkconfig = ConfigManager.getInstance().getChunkconfig(resID)
        // Fills retrieve fields from the resource config, then doc-level chunk field configs, both
        // read from the doc's stored metadata; specificFieldName, when given, restricts both. It
        // returns false when the doc has no metadata, or when it has neither doc-level configs nor
        // retrieve fields, or when no doc-level config resolves. The caller then drops the row.
        // Null stored values leave the cell empty.
        val docMetadata = DatabaseManager.getInstance().getMetaRecord(resID, docID)
        if (docMetadata == null) {
            DmpLog.error("AISearchSyncCursor", "the metaData is null in resultList, docID is $docID")
            return false
        }
        val resource = ConfigManager.getInstance().getResource(resID)
        // The !! throws if resID has no resource name.
        addStoredByMetaData(resource!!, rowData, docMetadata)
        val resourceConfig: AIResourceConfig? = RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchResource[resource]
        if (resourceConfig != null && resourceConfig.retrieveField.isNotEmpty()) {
            val indexConfig = ConfigManager.getInstance().getIndexConfig(resID)
            for (fieldName in resourceConfig.retrieveField) {
                // 只添加指定字段（如果有指定）
                if (specificFieldName != null && !specificFieldName.contains(fieldName)) {
                    continue
                }
                val docValue = docMetadata.getFieldValue(indexConfig.getStoreFieldId(fieldName).toShort()) ?: continue
                rowData[this.getColumnNum(fieldName)] = docValue
            }
        }
        val docInvList = chunkconfig?.searchOnConfigs?.filter { it.isDocLevel() }
        // A resource with retrieve fields counts as filled even without doc-level configs.
        if (docInvList.isNullOrEmpty()) {
            if (resourceConfig != null && resourceConfig.retrieveField.isNotEmpty()) {
                return true
            }
            DmpLog.error("AISearchSyncCursor", "put data to window fail! no docLevel configs")
            return false
        }
        val docInvFieldNames = docInvList.mapNotNull {
            return@mapNotNull chunkconfig?.getChunkOnFieldConfig(it.source)
        }
        if(docInvFieldNames.isEmpty()){
            DmpLog.error("AISearchSyncCursor", "put data to window fail! no chunkOn configs")
            return false
        }
        val indexConfig = ConfigManager.getInstance().getIndexConfig(resID)
        docInvFieldNames.forEach { foFieldName ->
            // 只添加指定字段（如果有指定）
            if(specificFieldName != null && !specificFieldName.contains(foFieldName.fieldName)){
                return@forEach
            }
            // The value is read by the config's source field but written under its fieldName
            // column.
            val docValue = docMetadata.getFieldValue(indexConfig.getStoreFieldId(foFieldName.source).toShort())
                ?: return@forEach
            // 获得这个字段的value，填入column
            rowData[this.getColumnNum(foFieldName.fieldName)] = docValue
        }
        return true
    }

    // 内部数据添加
    fun putCustomColumns(docId:Int, chunkId:Int, resID:Int, sourceType:Int, rowData: Array<Any>, docInfo: CombineDocInfo, textReviewResult:Int) {
        // Always writes textReviewResult, docID, resource and sourceType. chunkID and assetID are
        // written only for chunk rows (chunkId not -1), with an empty assetID when the chunk is
        // not found. Scores are written only when the result has a non-empty recallTypeStr and the
        // detail columns exist.
        val resource = ConfigManager.getInstance().getResource(resID)
        rowData[this.getColumnNum("textReviewResult")] = textReviewResult
        rowData[this.getColumnNum("docID")] = docId
        rowData[this.getColumnNum("resource")] = resource!!
        rowData[this.getColumnNum("sourceType")] = sourceType
        if(chunkId != -1){
            rowData[this.getColumnNum("chunkID")] = chunkId
            val chunk = ChunkInfoTableAdapter.getChunkById(resID, chunkId)
            rowData[this.getColumnNum("assetID")] = chunk?.assetId ?: ""
        }
        val recallTypeStr = docInfo.recallTypeStr

        val hasRecallTypeStr = columnMap.containsKey("recallTypeStr")
        if(recallTypeStr?.isNotEmpty() == true && hasRecallTypeStr){
            rowData[this.getColumnNum("score")] = docInfo.score
            // vectorScore is the largest weight value, or 0.0 when weightValues is null.
            rowData[this.getColumnNum("vectorScore")] = docInfo.weightValues?.max() ?: 0.0
            rowData[this.getColumnNum("recallTypeStr")] = recallTypeStr
        }
    }

    /**
     * A missing column throws AssembleCursorException with code 31 instead of returning an index.
     */
    fun getColumnNum(columnName: String):Int{
        return columnMap[columnName] ?: throw AssembleCursorException("[${this.getResource()}] no column :[${columnName}]", 31)
    }

    override fun getMaxCount(): Int {
        return resultList?.size ?: 0
    }

    override fun getLimitCount(): Int {
        return limitCount
    }

    /**
     * Counts results whose flags have bit 0x10 or bit 0x20 set.
     */
    override fun getHighPriorCnt(): Int {
        if(resultList == null){
            return 0
        }
        return resultList.count {
            it.flags and 0x10 != 0 || it.flags and 0x20 != 0
        }
    }

    override fun isKeepLocalData(): Boolean {
        return false
    }

    fun getCacheData(): CombinedResultList? {
        return resultList
    }

    override fun getResource(): String {
        return ConfigManager.getInstance().getResource(this.resID)
    }


    /**
     * Returns the live chunkMetas list that addChunkDataId appends to.
     */
    public fun getChunkDataDocIds(): List<ChunkIdentity> {
        return this.chunkMetas
    }

    public fun getGroundTruthCount(): Int {
        return resultList?.query?.getItemCount() ?: 0
    }

    public fun getSimplifiedCount(): Int {
        return resultList?.boostResults?.size ?: 0
    }

    public fun getTimeSortRecallCount(): Int {
        return resultList?.filterResults?.size?: 0
    }

    /**
     * Adds the next count results by position in resultList, starting at the cursor's current row
     * count. That count includes rows from every fill path and excludes rows dropped in
     * addRowData. It returns false when there are no results or the range would pass the list
     * size. Example: 4 rows, count 3 and 10 results add the results at positions 4 to 6.
     */
    public fun appendCursor(count: Int):Boolean{
        if(resultList == null || resultList.size == 0){
            return false
        }
        if(this.count + count > resultList.size){
            return false
        }
        var curIdx = 0
        val startCount = this.count
        resultList.forEach {
            val index = curIdx++
            if(index < startCount){
                // 数据游标还没走到要看的位置
            }else if(index < startCount + count){
                this.addRowData(it)
            }else{
                return true
            }
        }
        return true
    }

    data class ChunkIdentity(val docId: String, val hashId: String)
}
