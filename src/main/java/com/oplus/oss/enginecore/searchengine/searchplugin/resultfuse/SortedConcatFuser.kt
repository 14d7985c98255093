/*
 * Fuses by copying document hit words onto matching chunks when detail is requested, then
 * concatenating document and chunk results and ordering all of them by highest score first. No
 * result is dropped or merged, so a document and its chunks can both appear.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.ResultFuseUtils.maxScore

/**
 * 按照得分 全局排序拼接
 */
class SortedConcatFuser(searchContext: SearchContext) : BaseResultFuser(searchContext) {

    override fun fuse(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>
    ): CombinedResultList {
        fillChunkDetails(docResultList, chunkResultList)

        val allResult = docResultList + chunkResultList
        // sortedWith is stable, so equal scores keep documents ahead of chunks.
        return CombinedResultList.fromContext(searchContext, allResult.sortedWith(ScoreDescComparator()))!!
    }

    /**
     * 自身排序：按得分 降序排列
     */
    private class ScoreDescComparator : Comparator<CombineDocInfo> {
        override fun compare(first: CombineDocInfo, second: CombineDocInfo): Int {
            val firstScore = first.maxScore()
            val secondScore = second.maxScore()
            // The arguments are swapped to give descending order.
            return compareValues(secondScore, firstScore)
        }
    }

    companion object
}
