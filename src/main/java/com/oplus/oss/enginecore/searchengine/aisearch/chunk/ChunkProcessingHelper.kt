/*
 * Scores documents whose hits are chunks using four weak rules, then returns the whole chunk sets
 * of the best-scoring documents. selectChunks drives the work: it keeps chunk entries whose doc
 * has stored chunks, then runs the title-substring, query-term, chunk-share and average-score
 * rules. Each rule that hits adds weakRuleScore into one ProcessResult per doc id. The docs are
 * then sorted, and those reaching targetScore are expanded into chunk entries until maxChunkRecall
 * is reached. Allowed indices and thresholds are read from the chunk process rule once, when the
 * helper is built. In chunk entries, docId holds the chunk id, sortRank the doc id and
 * secondaryRank the index id.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.DocFilterRule
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

class ChunkProcessingHelper {
    private val allowedIndices: List<String> = ConfigManager.getInstance().ruleConfig.getChunkProcessRule().resList

    /**
     * Per-doc tally: totalScore sums weakRuleScore over the rules hit. Each ratio or rank is set
     * only by the rule that produced it, so unset fields keep their defaults, and rrfScoreRank
     * stays Int.MAX_VALUE for docs outside the average-score top set.
     */
    class ProcessResult() {
        var totalScore: Int = 0
        var substringRatio: Double = 0.0
        var keywordRatio: Double = 0.0
        var chunkRatioInDoc: Double = 0.0
        var chunkRatioOverall: Double = 0.0
        var rrfScoreRank: Int = Int.MAX_VALUE


        constructor(totalScore: Int, substringRatio: Double, keywordRatio: Double, chunkRatioInDoc: Double, chunkRatioOverall: Double, rrfScoreRank: Int) : this() {
            this.totalScore = totalScore
            this.substringRatio = substringRatio
            this.keywordRatio = keywordRatio
            this.chunkRatioInDoc = chunkRatioInDoc
            this.chunkRatioOverall = chunkRatioOverall
            this.rrfScoreRank = rrfScoreRank
        }

        /**
         * Doubles are compared with compareTo, which treats NaN as equal to itself and agrees with
         * the Double.hashCode used below.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProcessResult) return false

            if (totalScore != other.totalScore) return false
            if (substringRatio.compareTo(other.substringRatio) != 0) return false
            if (keywordRatio.compareTo(other.keywordRatio) != 0) return false
            if (chunkRatioInDoc.compareTo(other.chunkRatioInDoc) != 0) return false
            if (chunkRatioOverall.compareTo(other.chunkRatioOverall) != 0) return false
            if (rrfScoreRank != other.rrfScoreRank) return false

            return true
        }

        override fun hashCode(): Int {
            var result = totalScore
            result = 31 * result + substringRatio.hashCode()
            result = 31 * result + keywordRatio.hashCode()
            result = 31 * result + chunkRatioInDoc.hashCode()
            result = 31 * result + chunkRatioOverall.hashCode()
            result = 31 * result + rrfScoreRank.hashCode()
            return result
        }

        override fun toString(): String {
            return "ProcessResult(totalScore=$totalScore, substringRatio=$substringRatio, keywordRatio=$keywordRatio, chunkRatioInDoc=$chunkRatioInDoc, chunkRatioOverall=$chunkRatioOverall, rrfScoreRank=$rrfScoreRank)"
        }


    }

    private val docFilterRule: DocFilterRule = ConfigManager.getInstance().ruleConfig.getChunkProcessRule().docFilterRule

    /**
     * Number of stored chunks of one doc; selectChunks drops entries where this is zero, and the
     * share rule divides by it.
     */
    fun countChunks(indexId: Int, docId: Int): Int {
        return ChunkInfoTableAdapter.getChunkIdsByDocIds(indexId, intArrayOf(docId)).size
    }

    /**
     * 整体词，命中则加分
     */
    private fun computeFullMatchScore(
        searchContext: SearchContext,
        indexId: Int,
        docId: Int,
        tempScoreMap: MutableMap<Int, ProcessResult>
    ) {
        val fullQuery = searchContext.syntaxRequest.keyword
        // Example: a 10-character keyword sharing a 6-character run with the title gives 0.6,
        // which scores only if it is strictly above the threshold.
        val commonSubstringLengthRatio =
            StringMatchUtils.longestCommonSubstringLength(fullQuery, StringMatchUtils.getDocumentTitle(indexId, docId)) * 1.0 / fullQuery.length.toDouble()
        if (commonSubstringLengthRatio > docFilterRule.querySubstringMatchThreshold) {
            DmpLog.debug("ChunkProcessingHelper", "full match ${StringMatchUtils.getDocumentTitle(indexId, docId)}")
            tempScoreMap.computeIfAbsent(docId) { ProcessResult() }.let {
                it.totalScore += docFilterRule.weakRuleScore
                it.substringRatio = commonSubstringLengthRatio
            }
        }
    }

    private fun computeTruncQueryScore(
        truncQueryTerms: List<String>,
        indexId: Int,
        docId: Int,
        tempScoreMap: MutableMap<Int, ProcessResult>
    ) {
        // 问句分词命中率
        // 命中阈值则加分
        val docTitle = StringMatchUtils.getDocumentTitle(indexId, docId)
        // Terms are matched as plain, case-sensitive substrings of the title.
        val valueCount = truncQueryTerms.count {
            docTitle.contains(it)
        }
        // Example: 3 of 4 terms found gives 0.75. With no terms the ratio is NaN, the comparison
        // is false and nothing is added.
        if (valueCount * 1.0 / truncQueryTerms.size.toDouble() > docFilterRule.queryKeywordMatchThreshold) {
            DmpLog.debug("ChunkProcessingHelper", "keyword match ${StringMatchUtils.getDocumentTitle(indexId, docId)}, $valueCount of ${truncQueryTerms.size}")
            tempScoreMap.computeIfAbsent(docId) { ProcessResult() }.let {
                it.totalScore += docFilterRule.weakRuleScore
                it.keywordRatio = valueCount * 1.0 / truncQueryTerms.size.toDouble()
            }
        }
    }

    /**
     * doc内命中chunk占比和全部命中chunk占比都超过阈值则加分
     */

    private fun computeHighPercentageScore(
        chunkList: List<CombineDocInfo>,
        indexId: Int,
        count: Int,
        tempScoreMap: MutableMap<Int, ProcessResult>
    ) {
        // sortRank carries the doc id, so each group is one doc's hit chunks, and both shares must
        // strictly pass their thresholds. Example: 3 hits out of 4 stored chunks, with 20 hits
        // overall, gives 0.75 in the doc and 0.15 overall.
        chunkList.groupBy { it.sortRank }.forEach { (docId, chunks) ->
            val ratioInDoc = chunks.size * 1.0 / countChunks(indexId, docId).toDouble()
            val ratioOverall = chunks.size * 1.0 / count.toDouble()

            // 命中阈值则加分
            if (ratioInDoc > docFilterRule.docChunkRecallInDocThreshold && ratioOverall > docFilterRule.docChunkRecallOverallThreshold) {
                DmpLog.debug(
                    "ChunkProcessingHelper",
                    "high percentage ${DmpLog.sanitize(StringMatchUtils.getDocumentTitle(indexId, docId))}" +
                        ", ${chunks.size} of [${countChunks(indexId, docId)}|$count]"
                )
                tempScoreMap.computeIfAbsent(docId) { ProcessResult() }.let {
                    it.totalScore += docFilterRule.weakRuleScore
                    it.chunkRatioInDoc = ratioInDoc
                    it.chunkRatioOverall = ratioOverall
                }
            }
        }
    }

    private fun computeRRFScore(chunkList: List<CombineDocInfo>, indexId: Int, tempScoreMap: MutableMap<Int, ProcessResult>) {
        // 按chunk平均分降序，取前rrfDocBoostRatio比例的doc
        val groupList = chunkList.groupBy { it.sortRank }.toList().sortedWith(AverageScoreComparator())
        // The product is truncated by toInt: 7 docs at a ratio of 0.3 give 2.1, so the top 2 docs
        // score, and rrfScoreRank records their 0-based position.
        val count = groupList.size * docFilterRule.rrfDocBoostRatio
        groupList.take(count.toInt()).forEachIndexed { index, (docId, _) ->
            DmpLog.debug("ChunkProcessingHelper", "high rrfscore ${DmpLog.sanitize(StringMatchUtils.getDocumentTitle(indexId, docId))}")
            tempScoreMap.computeIfAbsent(docId) { ProcessResult() }.let {
                it.totalScore += docFilterRule.weakRuleScore
                it.rrfScoreRank = index
            }
        }
    }

    /**
     * Returns an empty list for indices outside the allowed list. The comparator orders scored
     * docs, by default on totalScore and then overall chunk share, both descending; count caps how
     * many docs are considered.
     */
    fun selectChunks(searchContext: SearchContext, resultList: CombinedResultList, comparator: Comparator<ProcessResult> = compareByDescending<ProcessResult> { it.totalScore }.thenByDescending { it.chunkRatioOverall }, count: Int = Int.MAX_VALUE): MutableList<CombineDocInfo> {
        val selectedChunks = mutableListOf<CombineDocInfo>()
        val indexName = searchContext.syntaxRequest.index
        if (indexName !in allowedIndices) {
            return selectedChunks
        }
        val indexId = searchContext.syntaxRequest.indexID
        // The chunk lookup uses each entry's own secondaryRank as the index id, while the rules
        // below use the request's indexID.
        val chunkList = resultList.filter { it.sortRank >= 0 && countChunks(it.secondaryRank, it.sortRank) > 0 }
        // Docs that hit no rule never get an entry here, so they can never be selected.
        val docScoreMap = HashMap<Int, ProcessResult>()

        // 1. 整体词，命中则加分
        chunkList.groupBy { it.sortRank }
            .forEach { (docId, _) ->
                computeFullMatchScore(searchContext, indexId, docId, docScoreMap)
            }
        // 2. 问句分词命中率，命中阈值则加分
        val truncQueryTerms = StringMatchUtils.getQueryTerms(searchContext)
        DmpLog.debugMaybeMasked("ChunkProcessingHelper", "query parsed ${truncQueryTerms.joinToString()}", false)
        chunkList.groupBy { it.sortRank }
            .forEach { (docId, _) ->
                computeTruncQueryScore(truncQueryTerms, indexId, docId, docScoreMap)
            }

        // 3.1 doc prob sampling recall high percentage, 在一些doc中有较高比较的命中chunk，需要加分
        val chunkCount = chunkList.size
        computeHighPercentageScore(chunkList, indexId, chunkCount, docScoreMap)
        // 3.2 doc prob RRF
        computeRRFScore(chunkList, indexId, docScoreMap)
        // Docs are ordered only by their ProcessResult; the doc id does not break ties.
        val sortedScoreSet = docScoreMap.toList().sortedWith(PairSecondComparator(comparator)).take(count)
        // takeWhile is used for its early stop: it ends once the list is full. A doc that is under
        // target, or whose chunks would overflow the cap, is skipped, and later smaller docs may
        // still fit. Example with a cap of 10: docs with 6, 5 and 3 chunks add 6, skip 5, then add
        // 3, for 9 in total.
        sortedScoreSet.takeWhile {
            // 5. 最后要判断最大召回chunks
            if (selectedChunks.size >= docFilterRule.maxChunkRecall) {
                return@takeWhile false
            }

            val (docId, processResult) = it

            // All stored chunks of the doc are taken, not only those that hit.
            val chunkIds = ChunkInfoTableAdapter.getChunkIdsByDocIds(indexId, intArrayOf(docId))
            // 4. 如果总分>=threshold, 添加比对，避免添加数量大于上限值
            if (processResult.totalScore >= docFilterRule.targetScore && (selectedChunks.size + chunkIds.size) <= docFilterRule.maxChunkRecall) {
                DmpLog.debug("ChunkProcessingHelper", "add to resultList ${StringMatchUtils.getDocumentTitle(indexId, docId)}" +
                    ", score ${processResult.totalScore}")
                selectedChunks.addAll(
                    chunkIds.map { chunkId ->
                        CombineDocInfo()
                            .withDocId(chunkId)
                            .withSortRank(docId)
                            .withSecondaryRank(indexId)
                            .withFlags(32)
                    }
                )
            }
            return@takeWhile true
        }

        DmpLog.debug("ChunkProcessingHelper", "finished $indexId, add ${docScoreMap.count { it.value.totalScore >= docFilterRule.targetScore }} doc to resultList")

        return selectedChunks
    }

    /**
     * Lets the ProcessResult comparator sort (docId, result) pairs.
     */
    class PairSecondComparator(private val comparator: Comparator<ProcessResult>) : Comparator<Pair<Int, ProcessResult>> {
        override fun compare(o1: Pair<Int, ProcessResult>, o2: Pair<Int, ProcessResult>): Int {
            return comparator.compare(o1.second, o2.second)
        }
    }

    class AverageScoreComparator : Comparator<Pair<Int, List<CombineDocInfo>>> {
        override fun compare(o1: Pair<Int, List<CombineDocInfo>>, o2: Pair<Int, List<CombineDocInfo>>): Int {
            // The arguments are swapped so that a higher average chunk score sorts first; an empty
            // group counts as 0.0.
            val averageScore1 = if (o2.second.isEmpty()) 0.0 else o2.second.map { it.score }.average()
            val averageScore2 = if (o1.second.isEmpty()) 0.0 else o1.second.map { it.score }.average()
            return averageScore1.compareTo(averageScore2)
        }
    }
}
