/*
 * Fuses by placing first the chunks of documents that have a weight above the configured document
 * threshold. Next come the remaining chunks, together with documents that no chunk points to and
 * that have a weight above the configured chunk threshold, ordered by top weight. Hit words are
 * copied only onto the leading chunks. A document appears itself only when no chunk points to it
 * and it passes the chunk threshold.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * 文档级向量结果分数融合算法
 *
 * 算法规则：
 * 文档级结果分数大于文档阈值的记做文档级有效结果，将其向量切片的结果置于表头，
 * 其它向量切片与分数大于切片阈值的未碰撞文档级结果合并后按分数降序排列置于后面
 *
 */
class VectorScoreFuser(
    searchContext: SearchContext
) : BaseResultFuser(searchContext) {

    override fun fuse(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>
    ): CombinedResultList {

        val resultFuseRule = ConfigManager.getInstance().ruleConfig.getResultFuseRule()
        val valuableDocResult = docResultList.filter { docInfo ->
            docInfo.getWeights().any { it > resultFuseRule.vectorValuableDocThreshold }
        }
        val valuableDocId = valuableDocResult.map { it.docId }.toSet()
        val chunks4ValuableDoc = chunkResultList.filter { chunkItem ->
            chunkItem.sortRank in valuableDocId
        }
        fillChunkDetails(docResultList, chunks4ValuableDoc)

        // Keeps every document that no chunk at all points to, whether valuable or not.
        val valuelessDoc = docResultList.filter { docInfo ->
            chunkResultList.map { it.sortRank }.contains(docInfo.docId).not()
        }
        val rescueChunks = valuelessDoc.filter { docInfo ->
            docInfo.getWeights().any { it > resultFuseRule.vectorValuableChunkThreshold }
        }
        val otherChunks = chunkResultList.filter { it.sortRank !in valuableDocId } +
                rescueChunks
        val otherChunks4Sorted = otherChunks.sortedWith(MaxScoreComparator())

        val combinedResult = chunks4ValuableDoc + otherChunks4Sorted
        return CombinedResultList.fromContext(searchContext, combinedResult)!!
    }

    private class MaxScoreComparator : Comparator<CombineDocInfo> {
        override fun compare(first: CombineDocInfo, second: CombineDocInfo): Int {
            // Orders by top weight, descending, and because compareValues ranks null lowest,
            // results with no weights go last.
            return compareValues(second.getWeights().maxOrNull(), first.getWeights().maxOrNull())
        }
    }
}
