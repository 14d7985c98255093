/*
 * Runs a semantic search that blocks the calling thread on doSearch and then processes the raw
 * hits through several stages. The hits are grouped into five lists by sourceType and each list is
 * combined. Deleted ids and ids outside the permission whitelist are removed, and each list is
 * truncated and time-sorted. Keyword and synonym hits are then split and fused, fused with the
 * vector lists by RRF, and capped raw chunks are put in front. The final list is chunk-processed,
 * force-time-sorted and split into passthrough and other results before CombinedResultList is
 * built.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.ai.util.TraceUtil
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.checker.AlwaysAvailableChecker
import com.oplus.oss.enginecore.searchengine.checker.SearchChecker
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.combine.ForceTimeSorter
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.ChunkRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy
import com.oplus.oss.enginecore.searchengine.utils.DeleteIdManager
import com.oplus.oss.enginecore.searchengine.utils.SelectionManager
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.ChunkProcessingManager
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.doc.DocProcessingHelper
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import kotlinx.coroutines.runBlocking

/**
 * 语义搜索插件
 * 
 * 继承自AISearchPlugin，复用AI搜索的召回、结果收集、RRF融合和排序逻辑
 */
class SemanticSearchPlugin: AISearchPlugin {
    companion object {
        private const val TAG = "SemanticSearchPlugin"
    }

    /**
     * These copies are kept so search can read the request; the same three values are also passed
     * to super.
     */
    private val searchContext: SearchContext
    private val strategies: List<BaseRecallStrategy>
    private val checker: SearchChecker
    
    /**
     * 使用请求中的召回策略和AlwaysAvailableChecker构造
     */
    constructor(searchContext: SearchContext) : this(
        searchContext, 
        searchContext.syntaxRequest.recallStrategies, 
        AlwaysAvailableChecker()
    )
    
    /**
     * Passes every argument to super before storing it, so the superclass gets the same strategies
     * and checker that this class keeps.
     */
    constructor(
        searchContext: SearchContext,
        strategies: List<BaseRecallStrategy>,
        checker: SearchChecker
    ) : super(searchContext, strategies, checker) {
        this.searchContext = searchContext
        this.strategies = strategies
        this.checker = checker
    }
    
    /**
     * 同步搜索方法
     * 通过runBlocking在当前线程中阻塞执行搜索
     */
    @Throws(InterruptedException::class)
    override fun search(): CombinedResultList {
        // index is only used for logging, while indexID selects the tombstone ids, chunk lookup,
        // rank updates and deduplication.
        val request = searchContext.syntaxRequest
        val resourceName = request.index
        val indexId = request.indexID
        DmpLog.debug(TAG, "resource name : $resourceName")
        val semanticSearchStart = System.currentTimeMillis()
        // runBlocking holds the current thread until the whole pipeline below finishes, and its
        // lambda value becomes the result.
        val result: CombinedResultList = runBlocking {
            val rawResults = doSearch()
            // An empty result is only logged; the steps below still run and produce empty lists.
            if (rawResults.isEmpty()) {
                val optimizedInfo = String.format("doSearch complete and result is null, search type[%s] search original request[%s]", 
                    searchContext.searchType, searchContext.syntaxRequest.toString())
                DmpLog.info(TAG, optimizedInfo)
            }
            val sourceType0Entries = mutableListOf<ResultList>()
            val sourceType1Entries = mutableListOf<ResultList>()
            val sourceType2Entries = mutableListOf<ResultList>()
            val sourceType3Entries = mutableListOf<ResultList>()
            val sourceType4Entries = mutableListOf<ResultList>()
            // Entries whose sourceType is outside 0..4 match no branch and are dropped without
            // notice.
            rawResults.forEach { entry ->
                when (entry.sourceType) {
                    0 -> sourceType0Entries.add(entry)
                    1 -> sourceType1Entries.add(entry)
                    2 -> sourceType2Entries.add(entry)
                    3 -> sourceType3Entries.add(entry)
                    4 -> sourceType4Entries.add(entry)
                }
            }
            // The buckets feed different paths: 0 becomes fulltext, 1 global docs, 2 semantic
            // vectors, 3 chunk recalls and 4 raw chunks. A null from combine becomes an empty
            // list.
            val collectedDefault = combiner.combine(sourceType0Entries) ?: emptyList<CombineDocInfo>()
            val collectedSemantic = combiner.combine(sourceType2Entries) ?: emptyList<CombineDocInfo>()
            val collectedSynonyms = combiner.combine(sourceType3Entries) ?: emptyList<CombineDocInfo>()
            val collectedDocs = combiner.combine(sourceType1Entries) ?: emptyList<CombineDocInfo>()
            val collectedChunksRaw = combiner.combine(sourceType4Entries) ?: emptyList<CombineDocInfo>()
            // A null set of deleted ids is treated as an empty array, so no document is removed.
            val tombstoneDocIds = DeleteIdManager.getInstance().getDeletedIdsAndRefresh(indexId) ?: IntArray(0)
            // Turns the deleted document ids into the ids of their chunks, sorted ascending, for
            // the lists whose items carry chunk ids.
            val tombstoneChunkIds = ChunkInfoTableAdapter
                .getChunkIdsByDocIds(indexId, tombstoneDocIds)
                .sorted()
                .toIntArray()
            // A null whitelist means no permission filtering; see the let block below.
            val permissionWhitelist = SelectionManager.instance.getAvailableIds(searchContext)
            // Bucket 1 and the chunk recalls are checked against tombstone chunk ids, while the
            // semantic, raw and fulltext lists are checked against tombstone document ids.
            val filteredGlobalDocs = removeDeleted(collectedDocs, tombstoneChunkIds)
            val filteredSemantic = removeDeleted(collectedSemantic, tombstoneDocIds)
            val filteredRaw = removeDeleted(collectedChunksRaw, tombstoneDocIds)
            val chunkDocInfos = collectRecalls(collectedSynonyms, tombstoneChunkIds, isChunk = true)
            val fulltextDocInfos = collectRecalls(collectedDefault, tombstoneDocIds)
            // Holds the same element references as chunkDocInfos and filteredGlobalDocs, so their
            // ranks are updated in a single call with isDocId = false.
            val combinedDocInfos = mutableListOf<CombineDocInfo>().apply {
                addAll(chunkDocInfos)
                addAll(filteredGlobalDocs)
            }
            // Ranks are updated before the whitelist filter below reads effectiveRank.
            updateRanks(indexId, combinedDocInfos, isDocId = false)
            updateRanks(indexId, filteredSemantic, isDocId = true)
            updateRanks(indexId, filteredRaw, isDocId = true)
            updateRanks(indexId, fulltextDocInfos, isDocId = true)
            // These start unfiltered so that a null whitelist leaves every list whole.
            var availableFilteredGlobal = filteredGlobalDocs
            var availableFilteredSemantic = filteredSemantic
            var availableFilteredRaw = filteredRaw
            var availableFiltered = chunkDocInfos
            var availableFulltext = fulltextDocInfos
            permissionWhitelist?.let { whitelist ->
                if (TraceUtil.isTraceEnabled()) {
                    DmpLog.debug(TAG, "available docIds ${whitelist.joinToString()}")
                }
                availableFilteredGlobal = filteredGlobalDocs.filter { it.effectiveRank in whitelist }
                availableFilteredSemantic = filteredSemantic.filter { it.effectiveRank in whitelist }
                availableFilteredRaw = filteredRaw.filter { it.effectiveRank in whitelist }
                availableFiltered = chunkDocInfos.filter { it.effectiveRank in whitelist }
                availableFulltext = fulltextDocInfos.filter { it.effectiveRank in whitelist }
            }
            // A limit from the request state takes precedence; otherwise aiSearchTopK is used.
            val limit = searchContext.syntaxState?.limit ?: OSSConfig.getInstance().aiSearchTopK
            val resultLimit = limit
            // The vector-side lists fetch 1.5 times the limit, truncated toward zero: a limit of
            // 10 gives 15 and a limit of 7 gives 10. The raw, chunk and fulltext lists keep the
            // plain limit.
            val fetchLimit = (resultLimit * 1.5).toInt()
            availableFilteredGlobal = truncateWithCombiner(availableFilteredGlobal, fetchLimit, null)
            availableFilteredSemantic = truncateWithCombiner(availableFilteredSemantic, fetchLimit, null)
            availableFilteredRaw = truncateWithCombiner(availableFilteredRaw, resultLimit, null)
            availableFiltered = truncateWithCombiner(availableFiltered, resultLimit, null)
            availableFulltext = truncateWithCombiner(availableFulltext, resultLimit, null)
            // isChunk is true only for the global and chunk lists, matching their chunk-level ids.
            availableFilteredGlobal = applyTimeRangeSort(availableFilteredGlobal, isChunk = true)
            availableFilteredSemantic = applyTimeRangeSort(availableFilteredSemantic)
            availableFilteredRaw = applyTimeRangeSort(availableFilteredRaw)
            availableFulltext = applyTimeRangeSort(availableFulltext)
            availableFiltered = applyTimeRangeSort(availableFiltered, isChunk = true)
            // Each lookup takes the first strategy of its type. If there is none, or the cast at
            // the split fails, null is passed.
            val defaultStrategy = searchContext.syntaxRequest.recallStrategies
                .firstOrNull { it is DefaultRecallStrategy }
            val semanticStrategy = searchContext.syntaxRequest.recallStrategies
                .firstOrNull { it is ChunkRecallStrategy }
            // Each list is split into a pair: hits from keywords only, and hits from synonym
            // terms.
            val (fulltextKeywordInfos, fulltextSynInfos) = splitBySynonymTerms(availableFulltext, defaultStrategy as? AbstractInvRecallStrategy)
            val (chunkKeywordInfos, chunkSynInfos) = splitBySynonymTerms(availableFiltered, semanticStrategy as? AbstractInvRecallStrategy)
            val keywordsFusedResult = fuseKeywordResults(fulltextKeywordInfos, chunkKeywordInfos)
            val synonymsFusedResult = fuseKeywordResults(fulltextSynInfos, chunkSynInfos)
            DmpLog.debug(TAG, "keywords only recall: resource = $resourceName, size = ${keywordsFusedResult.size}")
            DmpLog.debug(TAG, "synonym only recall: resource = $resourceName, size = ${synonymsFusedResult.size}")
            // Keyword hits are placed before synonym hits in the text-side result.
            val chunkResults = keywordsFusedResult.concat(searchContext, synonymsFusedResult)
            val vectorFusedResult = fuseVectorResults(availableFilteredSemantic, availableFilteredGlobal)
            // RRF merges the text-side list with the vector-side list.
            val rrfResult = fuseResults(chunkResults, vectorFusedResult)
            // maxChunkUpload caps the passthrough results twice: the raw chunks prepended here and
            // the passthrough results in the final list.
            val limitPassthrough = ConfigManager.getInstance().getRuleConfig().getPassthroughRule().maxChunkUpload
            // 记录每个文档在RRF结果中的最靠前位置
            val baseRank = mutableMapOf<Int, Int>()
            // Keeps the smallest index per effectiveRank. For example, rank 7 found at indices 2
            // and 5 maps to 2.
            rrfResult.forEachIndexed { index, item -> baseRank[item.effectiveRank] = minOf(baseRank[item.effectiveRank] ?: Int.MAX_VALUE, index) }
            // RankComparator sorts raw chunks whose rank is missing from baseRank first, then by
            // descending RRF index; take keeps the first limitPassthrough of them.
            val filteredAvailableFiltered = availableFilteredRaw
                .sortedWith(RankComparator(baseRank))
                .let { docs -> docs.take(limitPassthrough) }
            // The selected raw chunks go ahead of the RRF results.
            val mergedResults = rrfResult.prepend(searchContext, filteredAvailableFiltered)
            val processedResults = ChunkProcessingManager.instance.processChunks(searchContext, mergedResults)
            val afterProcessing = ForceTimeSorter.sort(searchContext, processedResults)
            // Simplified results are taken from the fully processed list and passed unchanged into
            // the final result.
            val simplifiedResults = DocProcessingHelper.collectSimplifiedResults(searchContext, afterProcessing)
            val semanticSearchDuration = System.currentTimeMillis() - semanticSearchStart
            DmpLog.info(TAG, "resource name [$resourceName],  recall result size : ${afterProcessing.size}, recall all cost:$semanticSearchDuration")
            val nonPassthroughResults = mutableListOf<CombineDocInfo>()
            val passthroughResults = mutableListOf<CombineDocInfo>()
            // An item counts as passthrough when getSourceTypeName finds a name in its flags
            // string; a null name means it is a normal result.
            afterProcessing.forEach { info ->
                val sourceTypeName = StringMatchUtils.getSourceTypeName(info.flags.toString())
                if (sourceTypeName == null) {
                    nonPassthroughResults.add(info)
                } else {
                    passthroughResults.add(info)
                }
            }
            // The costly joinToString calls run only with tracing on and a non-empty result.
            if (TraceUtil.isTraceEnabled() && afterProcessing.size > 0) {
                DmpLog.debug(TAG, 
                    "$resourceName ranked recall ids\n" +
                    "keywordsFusedResult[${chunkResults.size}] [${chunkResults.joinToString { it.toKeyString() }}]\n" +
                    "vectorFusedResult[${vectorFusedResult.size}] [${vectorFusedResult.joinToString { it.toKeyString() }}]\n" +
                    "rrfResult[${rrfResult.size}] [${rrfResult.joinToString { it.toKeyString() }}]\n" +
                    "nonPassthroughResults[${nonPassthroughResults.size}] [${nonPassthroughResults.joinToString { it.toKeyString() }}]\n" +
                    "passthroughResults[${passthroughResults.size}] [${passthroughResults.joinToString { it.toKeyString() }}]\n")
            }
            // Only normal results are deduplicated, up to resultLimit.
            val nonPassthroughChunks = nonPassthroughResults.takeDeduplicated(resultLimit, indexId)
            // Passthrough results come first, capped at limitPassthrough, so the list can hold up
            // to limitPassthrough plus resultLimit items.
            val ranked = passthroughResults.take(limitPassthrough) + nonPassthroughChunks
            // The label returns the runBlocking lambda's value, not from search itself.
            return@runBlocking CombinedResultList.fromContextWithBoost(searchContext, ranked.toMutableList(), simplifiedResults)
        }
        
        return result
    }
}
