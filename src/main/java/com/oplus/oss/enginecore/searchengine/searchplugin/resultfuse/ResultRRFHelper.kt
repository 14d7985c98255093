/*
 * Fuses keyword and vector result lists by reciprocal rank fusion. fuse looks up RRF parameters
 * for the request's index, falling back to the "default" entry, and writes a per-position scores
 * array into each list. mergeAndSort then folds duplicates and sorts by score, highest first. A
 * doc's kind is whether its sortRank is negative, so a doc and a chunk that share a docId stay
 * separate.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.RRFScoreParams
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import kotlin.math.exp

object ResultRRFHelper {
    @JvmStatic
    fun isSameKind(lhs: CombineDocInfo, rhs: CombineDocInfo) =
        (lhs.sortRank < 0 && rhs.sortRank < 0) || (lhs.sortRank >= 0 && rhs.sortRank >= 0)
    /**
     * Finds the first entry in target with the same kind and docId. It adds the candidate's score
     * and flags to that entry, plus details and hit words when needDetail is set, and returns
     * true. It returns false when nothing matches. The scan is linear, so merging n docs costs
     * O(n²).
     */
    @JvmStatic
    fun tryMerge(
        target: List<CombineDocInfo>,
        candidate: CombineDocInfo,
        needDetail: Boolean
    ): Boolean {
        for (existing in target) {
            if (!isSameKind(existing, candidate) || existing.docId != candidate.docId) {
                continue
            }
            existing.withScore(existing.score + candidate.score)
            existing.mergeFlags(candidate.getFlags())
            if (needDetail) {
                ResultFuseUtils.mergeDetail(
                    existing,
                    candidate
                )
                existing.addHitWord(candidate.getHitWords())
            }
            return true
        }
        return false
    }

    @JvmStatic
    fun CombinedResultList?.applyRrfScores(
        params: RRFScoreParams,
        rrfRankConst: Int,
        decayFactor: Double,
    ) {
        if (this == null) return
        this.scores = DoubleArray(this.size)
        for ((i, item) in iterator().withIndex()) {
            val weight = when {
                // Entries with a negative sortRank take the "doc" weight and the rest take the
                // "chunk" weight; a missing key gives 0.5.
                item.sortRank < 0 -> params.weights.getOrDefault("doc", 0.5)
                else -> params.weights.getOrDefault("chunk", 0.5)
            }
            // For example, with rrfRankConst 60 and weight 0.5, position 0 scores 0.5/61 ≈ 0.0082
            // and position 9 scores 0.5/70 ≈ 0.0071.
            var newScore = (1.0 / (i + 1 + rrfRankConst)) * weight
            if (params.supportDecay && params.decayThreshold != null) {
                // Only positions past the threshold decay: with threshold 5 and decayFactor 0.1,
                // position 7 is scaled by exp(-0.2) ≈ 0.82.
                if (i > params.decayThreshold!!) {
                    newScore *= exp(-decayFactor * (i - params.decayThreshold!!))
                }
            }
            scores[i] += newScore
        }
    }

    @JvmStatic
    fun fuse(
        searchContext: SearchContext,
        keywordResults: CombinedResultList?,
        vectorResults: CombinedResultList?
    ): CombinedResultList {
        val config = ConfigManager.getInstance().ruleConfig.getResultRRFRule()
        val rrfParams = config.rrfParams.getOrDefault(
            searchContext.syntaxRequest.index,
            config.rrfParams["default"],
        )
        // If there is neither an index entry nor a "default" entry, no RRF scores are written and
        // merging uses the docs' existing score values.
        if (rrfParams != null) {
            keywordResults.applyRrfScores(rrfParams.keywordScoreParams, rrfParams.rrfConst, config.decayFactor)
            vectorResults.applyRrfScores(rrfParams.vectorScoreParams, rrfParams.rrfConst, config.decayFactor)
        } else {
            DmpLog.report("ResultRRFHelper", "fail to get rrf params, skip rrf scoring")
        }

        val merged = mergeAndSort(keywordResults, vectorResults, searchContext.syntaxRequest.needDetail)
        return CombinedResultList.fromContext(searchContext, merged)
    }

    @JvmStatic
    fun mergeAndSort(
        keywordResults: CombinedResultList?,
        vectorResults: CombinedResultList?,
        needDetail: Boolean
    ): List<CombineDocInfo> {
        val combined = mutableListOf<CombineDocInfo>()

        keywordResults?.let { list ->
            for (i in 0 until list.size) {
                val doc = list.getItem(i)!!
                if (!tryMerge(combined, doc, needDetail)) {
                    combined.add(doc)
                }
            }
        }

        vectorResults?.let { list ->
            for (i in 0 until list.size) {
                val doc = list.getItem(i)!!
                if (!tryMerge(combined, doc, needDetail)) {
                    combined.add(doc)
                }
            }
        }
        // Keyword docs are added first, so on equal scores the stable sort keeps keyword entries
        // ahead of vector-only ones.
        return combined.sortedByDescending { it.score }
    }
}
