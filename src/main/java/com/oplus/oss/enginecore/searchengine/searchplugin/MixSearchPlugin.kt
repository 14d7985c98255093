/*
 * Runs a mixed keyword and vector search and merges the per-source result lists into one ranked
 * list. search blocks on a coroutine that groups raw results by source type, combines each group,
 * removes deleted entries and updates ranks. It then sorts each list by time range and splits
 * keyword hits from synonym-only hits. The lists are fused in a fixed order, force-sorted by time
 * and, for note and file indexes, filtered by a validating combiner.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.checker.SearchChecker
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.combine.Combiner
import com.oplus.oss.enginecore.searchengine.combine.DocIdValidatingCombiner
import com.oplus.oss.enginecore.searchengine.combine.ForceTimeSorter
import com.oplus.oss.enginecore.searchengine.combine.NoteValidatingCombiner
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.ChunkRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy
import com.oplus.oss.enginecore.searchengine.utils.DeleteIdManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import kotlinx.coroutines.runBlocking

class MixSearchPlugin(
    searchContext: SearchContext,
    strategies: List<BaseRecallStrategy>,
    checker: SearchChecker
) : AISearchPlugin(searchContext, strategies, checker) {
    private val context: SearchContext = searchContext
    private val recallStrategies2: List<BaseRecallStrategy> = strategies
    private val checker2: SearchChecker = checker

    override fun search(): CombinedResultList {
        val resourceName = context.syntaxRequest.getIndex()
        val indexID = context.syntaxRequest.getIndexID()
        DmpLog.debug(TAG, "resource name : $resourceName")
        val startTime = System.currentTimeMillis()

        // runBlocking holds the calling thread until the whole pipeline has finished.
        val result = runBlocking {
            val rawResults = doSearch()
            if (rawResults.isEmpty()) {
                DmpLog.info(
                    TAG,
                    String.format("doSearch complete and result is null, search type[%s] search original request[%s]",
                        context.searchType, context.syntaxRequest.toString())
                )
            }
            // group raw results by source type
            val m0 = mutableListOf<ResultList>()
            val m1 = mutableListOf<ResultList>()
            val m2 = mutableListOf<ResultList>()
            val m3 = mutableListOf<ResultList>()
            val m4 = mutableListOf<ResultList>()
            // Items whose source type lies outside 0 to 4 are dropped.
            rawResults.forEach { item ->
                when (item.getSourceType()) {
                    0 -> m0.add(item)
                    1 -> m1.add(item)
                    2 -> m2.add(item)
                    3 -> m3.add(item)
                    4 -> m4.add(item)
                }
            }

            // A null combine result becomes an empty list, so later steps need no null checks.
            val vc0 = combiner.combine(m0) ?: listOf()
            val vc3 = combiner.combine(m3) ?: listOf()
            val vc1 = combiner.combine(m1) ?: listOf()
            val vc2 = combiner.combine(m2) ?: listOf()
            val vc4 = combiner.combine(m4) ?: listOf()

            // Deleted document ids are read and refreshed for the index, and an absent set becomes
            // an empty array.
            val byteArray = DeleteIdManager.getInstance().getDeletedIdsAndRefresh(indexID) ?: IntArray(0)
            // The deleted doc ids are mapped to chunk ids, which filter the chunk lists of types 1
            // and 3. Types 0, 2 and 4 are filtered by doc id.
            val chunkDeleted = ChunkInfoTableAdapter.getChunkIdsByDocIds(
                indexID,
                byteArray
            ).sorted().toIntArray()

            val r2 = removeDeleted(vc1, chunkDeleted)
            val r3 = removeDeleted(vc2, byteArray)
            val r4 = removeDeleted(vc4, byteArray)

            val aiSearchLimit = OSSConfig.getInstance().getAiSearchTopK()
            // Types 3 and 0 are cut to the configured AI search top-k only after deleted entries
            // are removed, so the cap counts only surviving results.
            val filter = collectRecalls(vc3, chunkDeleted, true).take(aiSearchLimit)
            val defaultDocs = collectRecalls(vc0, byteArray).take(aiSearchLimit)
            // Ranks for the type 3 and type 1 chunk lists are updated in one call with the false
            // flag. The doc-id lists are updated separately with true.
            val toSortSep = mutableListOf<CombineDocInfo>().apply {
                addAll(filter)
                addAll(r2)
            }.also {
                updateRanks(indexID, it, false)
            }

            updateRanks(indexID, r3, true)
            updateRanks(indexID, r4, true)
            updateRanks(indexID, defaultDocs, true)

            // The chunk lists r2 and filter pass true to applyTimeRangeSort, while the document
            // lists use its default.
            val sw1 = applyTimeRangeSort(r2, true)
            val sw2 = applyTimeRangeSort(filter, true)
            val sw3 = applyTimeRangeSort(r3)
            val sw4 = applyTimeRangeSort(r4)
            val sw5 = applyTimeRangeSort(defaultDocs)

            val defaultStrategy = context.syntaxRequest.getRecallStrategies().firstOrNull { it is DefaultRecallStrategy }
            val chunkStrategy = context.syntaxRequest.getRecallStrategies().firstOrNull { it is ChunkRecallStrategy }
            // Each split yields a pair whose first element holds keyword hits and whose second
            // holds synonym-only hits. The pair is based on the matching recall strategy from the
            // request, which may be null.
            val splitDefault = splitBySynonymTerms(
                sw5,
                defaultStrategy as? AbstractInvRecallStrategy
            )
            val splitChunk = splitBySynonymTerms(
                sw2,
                chunkStrategy as? AbstractInvRecallStrategy
            )

            val keywordResults = fuseKeywordResults(splitDefault.first, splitChunk.first)
            val synonymResults = fuseKeywordResults(splitDefault.second, splitChunk.second)
            DmpLog.debug(TAG, "synonym only recall: resource = $resourceName, size = ${synonymResults.size}")
            val keywordResultFix = keywordResults.concat(context, synonymResults)
            // Vector-side results from types 2 and 1 are fused, then merged with the keyword
            // results before the forced time sort.
            val results2021 = fuseVectorResults(sw3, sw1)
            val results203 = fuseResults(keywordResultFix, results2021)
            val sortedT1 = ForceTimeSorter.sort(context, results203)
            // Type 4 results are placed ahead of the time-sorted list through prependUnique.
            val l4 = sortedT1.prependUnique(context, sw4)

            // Only the two note indexes and the file index get a validating combiner, whose
            // filtered results are rebuilt into a CombinedResultList. Any other index returns the
            // list unchanged.
            val filterAfterSort = buildCombiner()
            if (filterAfterSort != null) {
                return@runBlocking CombinedResultList.fromContext(context, filterAfterSort.filterResults(l4.toList()))
            }
            return@runBlocking l4
        }

        return result
    }

    private fun buildCombiner(): Combiner? {
        return when (this.context.syntaxRequest.getIndex()) {
            "com.coloros.note#note", "com.oneplus.note#note" -> NoteValidatingCombiner(this.context)
            "file" -> DocIdValidatingCombiner(this.context)
            else -> null
        }
    }

    companion object {
        private const val TAG = "MixSearchPlugin"
    }
}
