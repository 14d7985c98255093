/*
 * Reranks the documents of the first of two result lists by combining each one's own position with
 * the position of the memory id it links to among memory ids read from the second list. merge
 * loads stored fields for both lists, builds the lookup maps, scores each document with rrfScore
 * and sorts by that score; isBillPair checks the input first.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.composite

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import kotlin.math.exp

class BillResultMerger : ResultMerger {
    override fun merge(
        searchContext: SearchContext,
        results: List<CombinedResultList>
    ): CombinedResultList {

        // Anything other than exactly two lists in isBillPair's fixed order is logged and yields
        // an empty list.
        if (!isBillPair(results)) {
            DmpLog.report(TAG, "invalid results[${results.size}] [${results.joinToString { OSSConfig.getInstance().getResource(it.indexId) }}]")
            return CombinedResultList.empty()
        }

        val donate = results[0]
        val bill = results[1]
        val segmentResults = bill
        val indexId = segmentResults.indexId
        val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
        val ids = segmentResults.map { it.effectiveRank }.toSet()
        val billRecords = DatabaseManager.getInstance().getMetaDatasNonNull(indexId,
            ids.toIntArray(), arrayOf("memoryId"))
        val memoryIds = billRecords.filterNotNull().mapNotNull {
            it.getFieldValue(indexConfig.getStoreFieldId("memoryId").toShort()) as? String
        }
        // Maps each memoryId to the position of its first occurrence, so ["a","b","a"] gives a→0,
        // b→1; records lacking a String memoryId are skipped before this step.
        val memoryIdMap = memoryIds.withIndex().distinctBy { it.value }
            .associate { it.value to it.index }

        val masterResults = donate
        val resourceId = masterResults.indexId
        val ids2 = masterResults.map { it.effectiveRank }.toSet()
        val donateRecords = DatabaseManager.getInstance().getMetaDatasNonNull(resourceId,
            ids2.toIntArray(), arrayOf("associateMemoryId"))
        // Keys each associateMemoryId by the record's size() value, which the lookup below matches
        // against effectiveRank.
        val associatedMemoryIds = donateRecords.filterNotNull().mapNotNull {
            (it.getFieldValue(ConfigManager.getInstance().getIndexConfig(resourceId).getStoreFieldId("associateMemoryId").toShort()) as? String)
                ?.let { str -> it.size() to str }
        }.toMap()

        class ScoreComparator : Comparator<Pair<IndexedValue<CombineDocInfo>, Double>> {
            override fun compare(
                p0: Pair<IndexedValue<CombineDocInfo>, Double>,
                p1: Pair<IndexedValue<CombineDocInfo>, Double>
            ) = p1.second.compareTo(p0.second)
        }

        // compute
        val masterIndex = masterResults.withIndex()
        val result = masterIndex.map { indexed ->
            val associatedMemoryId = associatedMemoryIds[indexed.value.effectiveRank]
            // A document with no link, or with a link that matches no memoryId, gets -1, which
            // rrfScore ignores.
            val index = if (associatedMemoryId != null) memoryIdMap[associatedMemoryId] ?: -1 else -1
            // Only first-list documents are returned, and the sort is stable, so ties keep their
            // order. With the default weights, position 0 linked to memory position 2 scores
            // 0.7/46 + 0.3/48 ≈ 0.02147, against 0.7/46 ≈ 0.01522 when unlinked.
            indexed to rrfScore(listOf(indexed.index, index))
        }.sortedWith(ScoreComparator()).map { it.first.value }

        return CombinedResultList.fromContext(searchContext, result)
    }

    fun isBillPair(list: List<CombinedResultList>): Boolean {
        val resourceNames = list.map { OSSConfig.getInstance().getResource(it.indexId) }
        return resourceNames.size == 2 && resourceNames[0] == "com.oplus.aimemory#billsDonate_Bills" && resourceNames[1] == "com.oplus.aimemory#donate_AIMemory"
    }

    /**
     * Adds weights[n] / (index[n] + 46) for each position; a -1 adds nothing, and a size mismatch
     * is logged and scores 0.0.
     */
    fun rrfScore(index: List<Int>, weights: List<Double> = defaultWeights): Double{
        if (index.size != weights.size) {
            DmpLog.report(TAG, "wrong size for rrf score")
            return 0.0
        }

        var score = 0.0
        index.forEachIndexed { n, i ->
            if (i != -1) {
                // rrf algorithm root maker, 1 + i
                // add alignment for position, + 45
                var ind = i
                var weight = weights[n] * (1.0 / (ind + 1 + 45))

                // patch for asymptote beyond position 30
                if (ind > 30) {
                    // Position 40 gives 0.7/86 × exp(-10 × 0.12) ≈ 0.00245 instead of 0.00814.
                    ind -= 30
                    weight *= exp(ind * -0.12)
                }

                score += weight
            }
        }

        return score
    }

    companion object {
        val defaultWeights = listOf(0.7, 0.3) // donate, bill

        private const val TAG = "BillResultMerger"
    }
}
