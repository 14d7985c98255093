/*
 * Runs an AI search over one resource and builds a single CombinedResultList from it. doSearch
 * runs every recall strategy in parallel. search() then does the following steps in order: it
 * groups the recall lists by sourceType and combines each group, drops deleted doc and chunk ids,
 * and assigns sortRank. It then filters, truncates and time-sorts each group and splits keyword
 * hits by synonym terms. Last, it fuses keyword and vector results with RRF and puts passthrough
 * results first. Lazily built helpers (combiner, scorer, timeRangeSorter) are shared by these
 * steps, and the per-thread search context is set and cleared around each recall.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.ai.util.TraceUtil
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.ChunkProcessingManager
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.doc.DocProcessingHelper
import com.oplus.oss.enginecore.searchengine.checker.AlwaysAvailableChecker
import com.oplus.oss.enginecore.searchengine.checker.SearchChecker
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.collector.PagedCollector
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.combine.Combiner
import com.oplus.oss.enginecore.searchengine.combine.DefaultCombiner
import com.oplus.oss.enginecore.searchengine.combine.DocIdValidatingCombiner
import com.oplus.oss.enginecore.searchengine.combine.ForceTimeSorter
import com.oplus.oss.enginecore.searchengine.combine.GalleryCombiner
import com.oplus.oss.enginecore.searchengine.combine.NoteValidatingCombiner
import com.oplus.oss.enginecore.searchengine.combine.SettingsCombiner
import com.oplus.oss.enginecore.searchengine.combine.ValidatingResultCombiner
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.ChunkRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy
import com.oplus.oss.enginecore.searchengine.scorer.BM25Scorer
import com.oplus.oss.enginecore.searchengine.scorer.DefaultFinalScorer
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.FuseRecallFactory
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.FuseRecallType
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.ResultRRFHelper
import com.oplus.oss.enginecore.searchengine.sorter.ISorter
import com.oplus.oss.enginecore.searchengine.sorter.TimeRangeSorter
import com.oplus.oss.enginecore.searchengine.utils.DeleteIdManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope

/**
 * Runs the recall strategies it is given, but only when checker reports availability, and fuses
 * their results for the resource named in searchContext.syntaxRequest.
 */
open class AISearchPlugin(
    private val searchContext: SearchContext, private val recallStrategies: List<BaseRecallStrategy>,
    private val checker: SearchChecker,
) : SearchPlugin {
    /**
     * Each lazy helper is built on first access and then reused for the life of the plugin.
     */
    private val combinerLazy = lazy { createDefaultCombiner() }
    private val scorerLazy = lazy { createScorer() }
    private val timeRangeSorterLazy = lazy { createTimeRangeSorter() }

    val combiner: Combiner get() = combinerLazy.value
    val scorer: DefaultFinalScorer get() = scorerLazy.value
    /**
     * Null unless the request's index is one of the time-range indices and the context carries a
     * time range; see createTimeRangeSorter.
     */
    val timeRangeSorter: TimeRangeSorter?
        get() = timeRangeSorterLazy.value
    /**
     * Takes the strategies from the request itself and uses a checker that is always available.
     */
    constructor(searchContext: SearchContext) : this(
        searchContext, searchContext.syntaxRequest.recallStrategies, AlwaysAvailableChecker()
    )

    @Throws(InterruptedException::class)
    override fun search(): CombinedResultList {
        val resource = searchContext.syntaxRequest.index
        val resourceId = searchContext.syntaxRequest.indexID
        DmpLog.debug(TAG, "resource name : $resource")
        val allStartTime = System.currentTimeMillis()
        return runBlocking {
            val resultList = doSearch()
            // An empty recall is only logged; the pipeline still runs on empty lists and returns
            // an empty combined result.
            if (resultList.isEmpty()) {
                DmpLog.info(
                    TAG,
                    String.format(
                        "doSearch complete and result is null, search type[%s] search original request[%s]",
                        searchContext.searchType,
                        searchContext.syntaxRequest.toString()
                    )
                )
            }
            // Categorize ResultLists by sourceType
            val keywordResultList = mutableListOf<ResultList>()
            val vectorResultList = mutableListOf<ResultList>()
            val fileResultList = mutableListOf<ResultList>()
            val partialResultList = mutableListOf<ResultList>()
            val callRecordResultList = mutableListOf<ResultList>()
            // Any sourceType other than 0 to 4 matches no branch and its list is silently dropped.
            for (result in resultList) {
                when (result.sourceType) {
                    0 -> keywordResultList.add(result)
                    3 -> vectorResultList.add(result)
                    1 -> fileResultList.add(result)
                    2 -> partialResultList.add(result)
                    4 -> callRecordResultList.add(result)
                }
            }
            // Combine each category separately with null check
            val combinedKeywordList = combiner.combine(keywordResultList) ?: emptyList()
            val combinedVectorList = combiner.combine(vectorResultList) ?: emptyList()
            val combinedFileList = combiner.combine(fileResultList) ?: emptyList()
            val combinedPartialList = combiner.combine(partialResultList) ?: emptyList()
            val combinedCallRecordList = combiner.combine(callRecordResultList) ?: emptyList()
            // 获取被删除的文档id列表
            val elementsToRemove = DeleteIdManager.getInstance().getDeletedIdsAndRefresh(resourceId) ?: intArrayOf()
            val chunkToRemove = ChunkInfoTableAdapter.getChunkIdsByDocIds(resourceId, elementsToRemove).sorted().toIntArray()

            // 删除已回收的文档id
            val chunkVectorResult = removeDeleted(combinedFileList, chunkToRemove)
            val docKeywordResult = removeDeleted(combinedPartialList, elementsToRemove)
            val docTimeResult = removeDeleted(combinedCallRecordList, elementsToRemove)
            // The sourceType 3 and 0 lists are rescored and paged through collectRecalls. Only the
            // sourceType 3 list uses chunkNum as its page size.
            val chunkKeywordResult = collectRecalls(combinedVectorList, chunkToRemove, true)
            val docVectorResult = collectRecalls(combinedKeywordList, elementsToRemove, false)

            // Both chunk-level lists are merged so that a single batched chunk-to-doc lookup
            // serves them all in updateRanks.
            val chunkResultList = mutableListOf<CombineDocInfo>()
            chunkResultList.addAll(chunkKeywordResult)
            chunkResultList.addAll(chunkVectorResult)

            // 初始化docId
            updateRanks(resourceId, chunkResultList, false)
            updateRanks(resourceId, docKeywordResult, true)
            updateRanks(resourceId, docTimeResult, true)
            updateRanks(resourceId, docVectorResult, true)

            val topK = OSSConfig.getInstance().getAiSearchTopK()
            // For example, topK 10 gives 15 and topK 5 gives 7, because 7.5 is truncated.
            val effectiveTopK = (1.5 * (OSSConfig.getInstance().getAiSearchTopK())).toInt()
            // The resource-specific combiner. It is null for unlisted indices and for some gallery
            // sources, and in that case truncateWithCombiner only truncates.
            val combiner = buildCombiner(searchContext)
            // 时间排序的返回结果
            val specialResultList = DocProcessingHelper.extractTimeSortRecallResults(searchContext, docVectorResult)
            // When chunkNum > 0 it overrides both limits. Otherwise resultNum is topK and
            // newResultNum is the 1.5× value.
            val resultNum = if (searchContext.syntaxRequest.chunkNum > 0) searchContext.syntaxRequest.chunkNum else topK
            val newResultNum = if (searchContext.syntaxRequest.chunkNum > 0) resultNum else effectiveTopK

            // 通过 combiner 进行数据过滤，再按数量截断
            var filteredVectorChunkList = truncateWithCombiner(chunkVectorResult, newResultNum, combiner)
            var filteredDocTimeList = truncateWithCombiner(docKeywordResult, effectiveTopK, combiner)
            var filteredDocKeywordResults = truncateWithCombiner(docTimeResult, topK, combiner)
            var filteredChunkKeywordList = truncateWithCombiner(chunkKeywordResult, resultNum, combiner)
            var filteredDocVectorList = truncateWithCombiner(docVectorResult, topK, combiner)

            // Apply TimeRangeSorter when available
            filteredVectorChunkList = applyTimeRangeSort(filteredVectorChunkList, true)
            filteredChunkKeywordList = applyTimeRangeSort(filteredChunkKeywordList, true)
            filteredDocTimeList = applyTimeRangeSort(filteredDocTimeList, false)
            filteredDocKeywordResults = applyTimeRangeSort(filteredDocKeywordResults, false)
            filteredDocVectorList = applyTimeRangeSort(filteredDocVectorList, false)

            // Split keyword recall results by synonym terms before fusion
            val docKeywordRecallStrategy = searchContext.syntaxRequest.recallStrategies.filterIsInstance<DefaultRecallStrategy>().firstOrNull()
            val chunkKeywordRecallStrategy = searchContext.syntaxRequest.recallStrategies.filterIsInstance<ChunkRecallStrategy>().firstOrNull()
            val (filteredDocVectorFilterSynterms, filteredDocVectorContainsSynterms) = splitBySynonymTerms(filteredDocVectorList, docKeywordRecallStrategy as? AbstractInvRecallStrategy)
            val (filteredChunkKeywordFilterSynterms, filteredChunkKeywordContainsSynterms) = splitBySynonymTerms(
                filteredChunkKeywordList, chunkKeywordRecallStrategy as? AbstractInvRecallStrategy
            )
            // Doc-level and chunk-level keyword hits are fused separately for plain hits and for
            // hits that matched only synonyms. Later, concat joins the two, with the synonym-only
            // result as the argument.
            val docKeywordOnly = fuseKeywordResults(filteredDocVectorFilterSynterms, filteredChunkKeywordFilterSynterms)
            val docSynonymOnly = fuseKeywordResults(filteredDocVectorContainsSynterms, filteredChunkKeywordContainsSynterms)
            DmpLog.debug(TAG, "keywords only recall: resource = $resource, size = ${docKeywordOnly.size}")
            DmpLog.debug(TAG, "synonym only recall: resource = $resource, size = ${docSynonymOnly.size}")

            val docKeywordResults = docKeywordOnly.concat(searchContext, docSynonymOnly)
            // Vector fusion pairs the sourceType 2 list with the sourceType 1 chunk list. Its
            // output then goes into RRF fusion with the keyword side.
            val docVectorResults = fuseVectorResults(filteredDocTimeList, filteredVectorChunkList)
            val rrfResults = fuseResults(docKeywordResults, docVectorResults)
            // Map each docId to its first index in the fused results
            val maxChunkUploadForSynonym = ConfigManager.getInstance().getRuleConfig().getPassthroughRule().maxChunkUpload
            // For example, if rrfResults has effectiveRank values [5, 9, 5], the map is {5: 0, 9:
            // 1}. Only the lowest index of each id is kept.
            val synonymVectorRankMap = buildMap {
                rrfResults.forEachIndexed { index, result ->
                    val docId = result.effectiveRank
                    // Only keep first occurrence (lowest index)
                    if (!containsKey(docId)) {
                        put(docId, index)
                    }
                }
            }
            // Sort by fused-result index in descending order, docs missing from the map first
            val sortedVectorOnlySynonyms =
                filteredDocKeywordResults.sortedWith(
                    compareByDescending { synonymVectorRankMap[it.effectiveRank] ?: Int.MAX_VALUE }
                ).take(maxChunkUploadForSynonym)
            // The sorted sourceType 4 results are put ahead of the RRF results. Chunk enhancement
            // and forced time sorting then run on the combined list, in that order.
            var matchingResults = rrfResults.prepend(searchContext, sortedVectorOnlySynonyms)
            // 区块信息增强
            matchingResults = ChunkProcessingManager.instance.processChunks(searchContext, matchingResults)
            //强制按照时间排序
            matchingResults = ForceTimeSorter.sort(searchContext, matchingResults)
            // 获取简化版结果
            val simplyResult = DocProcessingHelper.collectSimplifiedResults(searchContext, matchingResults)
            // 构建GroundTruth结果
            val groundTruthResult = DocProcessingHelper.generateGroundTruthResults(searchContext, combiner)
            // 构建任务结果返回
            val recallCost = System.currentTimeMillis() - allStartTime
            DmpLog.info(TAG, "resource name [$resource],  recall result size : ${matchingResults.size}, recall all cost:$recallCost")

            // Split results into non-passthrough and passthrough
            val (nonPassthroughResults, passthroughResults) = matchingResults.partition {
                StringMatchUtils.getSourceTypeName(it.flags.toString()) == null
            }

            // 生成链路追踪日志
            if (TraceUtil.isTraceEnabled() && matchingResults.size > 0) {
                val keywordsFusedResultStr = docKeywordResults.joinToString { it.toKeyString() }
                val vectorFusedResultStr = docVectorResults.joinToString { it.toKeyString() }
                val rrfResultStr = rrfResults.joinToString { it.toKeyString() }
                val passthroughResultStr = passthroughResults.joinToString { it.toKeyString() }
                val nonPassthroughResultStr = nonPassthroughResults.joinToString { it.toKeyString() }

                DmpLog.debug(
                    TAG,
                    "$resource ranked recall ids\n" +
                            "keywordsFusedResult[${docKeywordResults.size}] [$keywordsFusedResultStr]\n" +
                            "vectorFusedResult[${docVectorResults.size}] [$vectorFusedResultStr]\n" +
                            "rrfResult[${rrfResults.size}] [$rrfResultStr]\n" +
                            "nonPassthroughResults[${nonPassthroughResults.size}] [$nonPassthroughResultStr]\n" +
                            "passthroughResults[${passthroughResults.size}] [$passthroughResultStr]\n"
                )
            }

            // Passthrough results share the maxChunkUpload cap with the synonym list and are
            // placed before the deduplicated non-passthrough results.
            val finalPassthroughResults = passthroughResults.take(maxChunkUploadForSynonym)

            // Non-passthrough results, deduplicated and truncated to topK
            val selectedNonPassthroughResults = nonPassthroughResults.takeDeduplicated(topK, resourceId)

            val fullResultList = finalPassthroughResults + selectedNonPassthroughResults

            CombinedResultList.fromContextFull(
                searchContext, fullResultList.toMutableList(), simplyResult, groundTruthResult, specialResultList
            )
        }
    }

    /**
     * Returns an empty list without running any strategy when the checker reports that it is
     * unavailable.
     */
    open suspend fun doSearch(): List<ResultList> {
        val resource = searchContext.syntaxRequest.index
        if (!checker.isAvailable()) {
            return emptyList()
        }
        // supervisorScope keeps one failing child from cancelling the others. Each child also
        // catches its own exception and yields null.
        val result = supervisorScope {
            val recallJobs = recallStrategies.map { strategy ->
                async(Dispatchers.IO) {
                    try {
                        val startTime = System.currentTimeMillis()
                        val strategyName = strategy.javaClass.simpleName
                        // Each coroutine may run on a different IO thread, so the context is set
                        // before recall and always cleared in finally, even on failure.
                        SearchContextHolder.setContext(searchContext)
                        val resultList = strategy.recall(searchContext)
                        // Each non-null list is tagged with its strategy's type. The class name is
                        // also attached, but only when the request asks for detail.
                        resultList?.setRecallType(strategy.type)
                        if (searchContext.syntaxRequest.needDetail && (resultList != null)) {
                            resultList.setRecallTypeStr(strategy.javaClass.simpleName)

                        }
                        val curStrategyTime = System.currentTimeMillis() - startTime
                        if (resultList != null) {
                            DmpLog.info(
                                TAG,
                                "resource name [$resource] recallStrategy [$strategyName] recall num[${resultList.length}],cost:$curStrategyTime"
                            )
                        } else {
                            DmpLog.info(TAG, "resource name [$resource] recallStrategy [$strategyName] recall is null,cost:$curStrategyTime")
                        }
                        resultList
                    } catch (e: Exception) {
                        DmpLog.error(TAG, "$resource strategyName : ${strategy.javaClass.simpleName} recall error:${e.message} ")
                        null
                    } finally {
                        SearchContextHolder.clearContext()
                    }
                }
            }

            recallJobs.awaitAll()
        }

        // Failed strategies and strategies that returned null are dropped. The caller's context is
        // restored if a child cleared it on this thread.
        val results = result.filterNotNull()
        if (SearchContextHolder.getContext() == null) {
            SearchContextHolder.setContext(searchContext)
        }
        return results
    }

    override fun getRecallStrategies(): List<BaseRecallStrategy>? {
        // Returns a fresh mutable copy, so callers cannot change the list this plugin iterates.
        return recallStrategies.toMutableList()
    }

    /**
     * Skips ids found in deleteIDs and sets each remaining item's score from scorer.scoreFinal. It
     * then collects the items through a PagedCollector ordered by BM25Scorer for the requested
     * page, and returns an empty list when the collector yields null or nothing.
     */
    fun collectRecalls(iterable: Iterable<CombineDocInfo>, deleteIDs: IntArray, isChunk: Boolean = false): List<CombineDocInfo> {
        var deleteCnt = 0;
        var totalCnt = 0;
        // chunk结果在chunkNum>0时按chunkNum截断，否则按pageSize截断
        val sortNum = if (isChunk && searchContext.syntaxRequest.chunkNum > 0) searchContext.syntaxRequest.chunkNum else searchContext.syntaxRequest.pageSize
        val pageNum = searchContext.syntaxRequest.pageNum
        val sortArray = mutableListOf<ISorter>(BM25Scorer())
        val resultCollector = PagedCollector(sortNum, pageNum, sortArray, false)
        for (combineDocInfo in iterable) {
            totalCnt++
            if (combineDocInfo.let { DeleteIdManager.contains(it.getDocId(), deleteIDs) }) {
                deleteCnt++
                if (DmpLog.isApkInDebug()) {
                    DmpLog.debug(TAG, "hit deleted:chunk = ${combineDocInfo.docId}")
                }
                continue
            }
            combineDocInfo.withScore(scorer.scoreFinal(combineDocInfo, searchContext))
            resultCollector.add(combineDocInfo)
        }
        DmpLog.info(TAG, "result length [$totalCnt] before collect, delete num [$deleteCnt]")
        val results = resultCollector.results
        return if (results.isNullOrEmpty()) emptyList() else results
    }

    /**
     * If the combiner is null or its filter returns null, the unfiltered list is truncated
     * instead. For example, with 20 items and resultNum 5, at most 5 come back.
     */
    fun truncateWithCombiner(sortedList: List<CombineDocInfo>, resultNum: Int, combiner: Combiner?): List<CombineDocInfo> {
        val list = combiner?.filterResults(sortedList)
        return list?.take(resultNum) ?: sortedList.take(resultNum)
    }

    /**
     * Sets sortRank on each item in place. Doc lists get -docId-1, so docId 0 becomes -1 and docId
     * 7 becomes -8. Chunk lists get the owning doc id from the chunk table.
     */
    fun updateRanks(resId: Int, infoList: List<CombineDocInfo>, isDocId: Boolean): Unit {
        if (!isDocId) {
            // Duplicate chunk ids are looked up once. This relies on getDocIdsByChunkIds returning
            // one doc id per chunk id, in the same order, because results are paired by index.
            val chunkList = infoList.map { it.docId }.distinct().toIntArray()
            val docIdList = ChunkInfoTableAdapter.getDocIdsByChunkIds(resId, chunkList)
            val docIdMap = chunkList.mapIndexed { index, chunkId -> chunkId to docIdList[index] }.toMap()
            infoList.forEach { combineDocInfo ->
                val key = combineDocInfo.docId
                // Throws if a chunk id has no entry in the map.
                combineDocInfo.sortRank = docIdMap[key]!!
            }
        } else {
            infoList.forEach { combineDocInfo ->
                combineDocInfo.sortRank = -combineDocInfo.docId - 1
            }
        }
    }

    /**
     * 将召回结果按是否仅命中同义词terms分离，返回 (不含同义词列表, 包含同义词列表)。
     * 仅命中 [strategy] 对应字段且命中的terms全部为同义词→包含同义词列表；其余→不含同义词列表。
     * [strategy] 为null时全部结果归入不含同义词列表，包含同义词列表为空。
     */
    fun splitBySynonymTerms(
        recallList: List<CombineDocInfo>,
        strategy: AbstractInvRecallStrategy?,
    ): Pair<List<CombineDocInfo>, List<CombineDocInfo>> {
        val nonSynList = ArrayList<CombineDocInfo>()
        val synList = ArrayList<CombineDocInfo>()
        if (strategy == null) return recallList to emptyList()
        for (info in recallList) {
            val fieldsHitByBit = info.fieldFlags
            // Keeps only items whose fieldFlags has exactly the strategy's bit set. For example,
            // with type 2 the mask is 4: flags 4 passes, flags 6 fails because 6 and 5 is nonzero,
            // and flags 0 fails the first test.
            if ((fieldsHitByBit and (1 shl strategy.type.toInt())) == 0 || (fieldsHitByBit and (fieldsHitByBit - 1)) != 0) {
                nonSynList.add(info)
                continue
            }
            // 命中的terms全部为同义词时才归入包含同义词列表
            val hitTermIds = info.getIntsOf(strategy.type)
            // Goes to the synonym list only when every hit term id maps to a term flagged
            // isSynTerm. A missing terms map, a missing term, or no hit ids sends the item to the
            // non-synonym list.
            if (hitTermIds == null || hitTermIds.isEmpty() || hitTermIds.any { strategy.terms?.get(it)?.isSynTerm != true }) {
                nonSynList.add(info)
            } else {
                synList.add(info)
            }
        }
        return nonSynList to synList
    }

    /**
     * Delegates reciprocal-rank fusion of the keyword and vector lists to ResultRRFHelper; either
     * argument may be null.
     */
    fun fuseResults(keywordResults: CombinedResultList?, vectorResults: CombinedResultList?): CombinedResultList {
        return ResultRRFHelper.fuse(searchContext, keywordResults, vectorResults)
    }

    fun fuseKeywordResults(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>,
    ): CombinedResultList {
        // Gets a fusion plugin from the factory on each call, by recall type, and fuses the
        // doc-level list with the chunk-level list.
        return FuseRecallFactory.getInstance().createRecallPlugin(searchContext, FuseRecallType.KEYWORD).fuse(docResultList, chunkResultList)
    }

    fun fuseVectorResults(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>,
    ): CombinedResultList {
        return FuseRecallFactory.getInstance().createRecallPlugin(searchContext, FuseRecallType.VECTOR).fuse(docResultList, chunkResultList)
    }

    /**
     * Unlike collectRecalls, only filters: it keeps order and score, and it does not page.
     */
    fun removeDeleted(iterable: Iterable<CombineDocInfo>, deleteIDs: IntArray): List<CombineDocInfo> {
        return iterable.filter { combineDocInfo ->
            !DeleteIdManager.contains(combineDocInfo.getDocId(), deleteIDs)
        }
    }

    /**
     * 存在时间范围排序器时按时间范围重新排序并截断，否则直接返回原始结果。
     */
    fun applyTimeRangeSort(infoList: List<CombineDocInfo>, isChunk: Boolean = false): List<CombineDocInfo> {
        // When a sorter exists, the list is re-ordered and cut to one page: chunkNum for chunk
        // lists when it is positive, pageSize otherwise.
        val sorter = timeRangeSorter ?: return infoList
        val sortNum = if (isChunk && searchContext.syntaxRequest.chunkNum > 0) {
            searchContext.syntaxRequest.chunkNum
        } else searchContext.syntaxRequest.pageSize
        val pageNum = searchContext.syntaxRequest.pageNum
        val resultCollector = PagedCollector(sortNum, pageNum, arrayListOf<ISorter>(sorter), false)
        for (combineDocInfo in infoList) {
            resultCollector.add(combineDocInfo)
        }
        return resultCollector.results
    }

    /**
     * 对结果去重并截断。非 AIMemory 资源直接取前 count 条；AIMemory 资源按 docId 计数：
     * 片段数超过5的文档只保留首次命中并添加标志位，其余文档保留全部命中。
     */
    fun List<CombineDocInfo>.takeDeduplicated(count: Int, resId: Int): List<CombineDocInfo> {
        // Any resource other than this one is simply truncated to count, without deduplication.
        if (ConfigManager.getInstance().getResource(resId) != "com.oplus.aimemory#donate_AIMemory") {
            return this.take(count)
        }
        val docIdInfoMap = LinkedHashMap<Int, Int>() // docId -> 片段数
        val result = mutableListOf<CombineDocInfo>()
        // The first hit of each effectiveRank is always kept, and its chunk count is looked up
        // once. If the count exceeds 5, that hit gets flag 64 and later hits of that doc are
        // dropped. Docs with 5 or fewer chunks keep every hit.
        for (info in this) {
            val effectiveId = info.effectiveRank
            if (!docIdInfoMap.containsKey(effectiveId)) {
                val chunkCount = ChunkInfoTableAdapter.getChunkIdsByDocIds(resId, intArrayOf(effectiveId)).size
                if (chunkCount > 5) info.withFlags(64)
                docIdInfoMap[effectiveId] = chunkCount
                result.add(info)
            } else if (docIdInfoMap.getOrDefault(effectiveId, Int.MAX_VALUE) <= 5) {
                result.add(info)
            }
            // Stops as soon as count results are collected, so later items never trigger a
            // chunk-count lookup.
            if (result.size >= count) break
        }
        return result
    }

    /**
     * Only the four listed indices get a sorter, and only when the context has a time range. The
     * "file" index sorts on briefTime and the others on update_time.
     */
    private fun createTimeRangeSorter(): TimeRangeSorter? {
        val timeRangeIndices = listOf(
            "file",
            "com.coloros.note#note",
            "com.oneplus.note#note",
            "calendar",
        )
        val index = searchContext.syntaxRequest.index
        val isTimeRangeIndex = timeRangeIndices.contains(index)
        val timeRange = if (isTimeRangeIndex) searchContext.timeRange else null
        val timeRangeSorter = timeRange?.let {
            val timeField = if (searchContext.syntaxRequest.index == "file") "briefTime" else "update_time"
            // The non-null assertion holds because index has just matched a non-null entry of the
            // list.
            TimeRangeSorter(index!!, timeField, it)
        }
        return timeRangeSorter
    }

    companion object {
        private fun createDefaultCombiner(): Combiner = DefaultCombiner()

        private fun createScorer() = DefaultFinalScorer()

        /**
         * Creates the resource-specific Combiner for the search context.
         */
        @JvmStatic
        private fun buildCombiner(context: SearchContext): Combiner? {
            val resourceId = context.syntaxRequest.index
            val sourceName = context.getSourceName()
            return when (resourceId) {
                "com.oneplus.note#note", "com.coloros.note#note" -> NoteValidatingCombiner(context)
                "file" -> DocIdValidatingCombiner(context)
                "calendar" -> ValidatingResultCombiner(context)
                "gallery" -> if (sourceName.isNullOrEmpty() || sourceName == "com.heytap.speechassist") {
                    null
                } else {
                    GalleryCombiner(context)
                }
                "settings" -> SettingsCombiner(context).apply {
                    setNeedsWarmup(true)
                }
                else -> null
            }
        }

        private const val TAG = "AISearchPlugin"

    }

}
