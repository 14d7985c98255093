/*
 * Vector recall that limits results to the ids available for the request and trims them with a
 * score knee. recall gets ids from SelectionManager and converts them to chunk ids when not
 * doc-level. It stores them in excludedIds before the parent recall runs. buildResultList keeps
 * only those ids and caps the list before handing it to the parent's buildResultList.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.kneelocator.PercentileKneeLocator
import com.oplus.oss.enginecore.searchengine.utils.SelectionManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

import kotlin.Pair

class PreciseVectorRecallStrategy(docLevel: Boolean) :
    VectorRecallStrategy(docLevel, 10000, 0.0f) { // 召回topK 10000，召回score过滤阈值0
    /**
     * Results whose docId is in this set are kept, and null turns the filter off. Only recall
     * assigns it, and only when a selection exists.
     */
    private var excludedIds: Set<Int>? = null

    override fun buildResultList(
        searchResults: List<VectorRecallResult>,
        ascending: Boolean,
        attachDataMap: Map<Int, List<Pair<String, Float>>>?
    ): ResultList? {
        // 1. 先确定knee threshold
        val scoreKneeLocator = PercentileKneeLocator()
        // 2. 设定topm
        val topM = 50

        val scores = searchResults.map { it.score.toDouble() }

        val groupKneeThresh = scoreKneeLocator.valueAtKnee(scores)


        // 只保留 ID 在集合中的结果，集合为空引用时不过滤
        val candidates = searchResults.filter { excludedIds?.contains(it.docId) != false }
        // Example with topM 50: 120 candidates with 70 at or above the knee keep those 70. With
        // only 30 above the knee, the first 50 candidates are kept instead. With 40 candidates,
        // all are kept.
        val capped = if (candidates.size > topM) {
            val thresholdResults = candidates.filter { it.score >= groupKneeThresh }
            if (thresholdResults.size < topM) {
                candidates.take(topM)
            } else {
                thresholdResults
            }
        } else {
            candidates
        }

        return super.buildResultList(capped, ascending, attachDataMap)
    }

    override fun recall(searchContext: SearchContext?): ResultList? {
        if (searchContext == null) {
            return null
        }

        var filterIds: Set<Int>?
        val indexID = searchContext.syntaxRequest.indexID
        // step 1: 准备必要的上下文

        val selectedIds = SelectionManager.instance.getAvailableIds(searchContext)

        if (selectedIds != null) {
            // When not doc-level, the selected doc ids are mapped to their chunk ids, so the
            // filter is applied to chunk ids.
            filterIds = if (!docLevel) {
                ChunkInfoTableAdapter.getChunkIdsByDocIds(indexID, selectedIds.toIntArray())
                    .toSet()
            } else {
                selectedIds
            }
            excludedIds = filterIds
        }

        return super.recall(searchContext)
    }


    companion object {
    }
}
