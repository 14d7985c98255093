/*
 * Fuses by splitting document and chunk results each into a valuable part and a valueless part
 * with splitByScore, then emitting seven groups in turn. The groups are ranked by whether an entry
 * and its counterpart, a chunk's sortRank matched to a document's docId, fall in the valuable
 * parts. Hit words are copied onto matching chunks first, and valuable entries are tagged with
 * flag 8. Each input entry lands in exactly one group, so nothing is dropped or repeated. Only the
 * last group, valueless entries with no valuable counterpart, is re-sorted by score, and the other
 * groups keep input order.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.common.ai.util.TraceUtil
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.ResultFuseUtils.maxScore
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.ResultFuseUtils.splitByScore

/**
 * AI记忆向量切片索引结果融合算法：
 * 1. 切片、文档结果均为膝盖前面的，按照文档结果优先
 * 2. 切片结果为膝盖前面的、文档结果为膝盖后面的，按切片优先
 * 3. 切片结果为膝盖后面的、文档结果为膝盖前面的，按文档优先
 * 4. 切片、文档结果均为膝盖后面的，按切片优先
 *
 */
class ValuableResultFuser(searchContext: SearchContext) : BaseResultFuser(searchContext) {

    override fun fuse(
        docResultList: List<CombineDocInfo>,
        chunkResultList: List<CombineDocInfo>
    ): CombinedResultList {
        val (chunkValuableResult, chunkValuelessResult) =
            chunkResultList.splitByScore()
        // This is the set of documents that valuable chunks point to, used to test documents, and
        // docValuableResultDocId below plays the same role for chunks.
        val chunkValuableResultDocId = chunkValuableResult.map { it.sortRank }.toSet()

        val (docValuableResult, docValuelessResult) = docResultList.splitByScore()
        val docValuableResultDocId = docValuableResult.map { it.docId }.toSet()

        fillChunkDetails(docResultList, chunkResultList)

        // 标记膝盖前面的结果
        docValuableResult.forEach { docInfo ->
            docInfo.addFlag(8)
        }
        // The flag is set before grouping and stays on the same objects in the output.
        chunkValuableResult.forEach { docInfo ->
            docInfo.addFlag(8)
        }

        // For example, valuable doc 1, valueless doc 2, a valuable chunk with sortRank 2 and a
        // valueless chunk with sortRank 1 come out as doc1, chunk(2), doc2, chunk(1).
        val finalCombineResult = ArrayList<CombineDocInfo>()
        // 切片、文档结果均为膝盖前面的：文档结果
        docValuableResult
            .filter { chunkValuableResultDocId.contains(it.docId) }
            .let{ finalCombineResult.addAll(it) }
        // 切片、文档结果均为膝盖前面的：切片结果
        chunkValuableResult
            .filter { docValuableResultDocId.contains(it.sortRank) }
            .let { finalCombineResult.addAll(it) }
        // 文档结果为膝盖前面的、切片结果不在膝盖前面的：文档结果
        docValuableResult
            .filter { chunkValuableResultDocId.contains(it.docId).not() }
            .let { finalCombineResult.addAll(it) }
        // 切片结果为膝盖前面的、文档结果不在膝盖前面的：切片结果
        chunkValuableResult
            .filter { docValuableResultDocId.contains(it.sortRank).not() }
            .let { finalCombineResult.addAll(it) }

        // 切片结果为膝盖前面的、文档结果为膝盖后面的：文档结果
        docValuelessResult
            .filter { chunkValuableResultDocId.contains(it.docId) }
            .let{ finalCombineResult.addAll(it) }
        // 文档结果为膝盖前面的、切片结果为膝盖后面的：切片结果
        chunkValuelessResult
            .filter { docValuableResultDocId.contains(it.sortRank) }
            .let { finalCombineResult.addAll(it) }

        // 切片、文档结果均为膝盖后面的，统一按得分降序排序
        (
            chunkValuelessResult.filter { docValuableResultDocId.contains(it.sortRank).not() } +
            docValuelessResult.filter { chunkValuableResultDocId.contains(it.docId).not() }
        ).sortedWith(ValuableScoreComparator())
            .let { sortedList ->
                finalCombineResult.addAll(sortedList)
            }
        val combinedResult = CombinedResultList.fromContext(searchContext, finalCombineResult)

        // The lists are joined into strings only when tracing is on.
        if (TraceUtil.isTraceEnabled()) {
            val chunkValuableResultStr =
                chunkValuableResult.joinToString { "${it.sortRank}-${it.docId}" }
            val docValuableResultStr = docValuableResult.joinToString { it.docId.toString() }
            DmpLog.debug(
                "AIMemoryVectorResultFuseSorter",
                "valuable chunks [$chunkValuableResultStr], " +
                        "valuable docs [$docValuableResultStr]"
            )
        }

        return combinedResult!!
    }

    /**
     * 自身排序：按得分 降序排列
     */
    private class ValuableScoreComparator : Comparator<CombineDocInfo> {
        override fun compare(first: CombineDocInfo, second: CombineDocInfo): Int {
            val firstScore = first.maxScore()
            val secondScore = second.maxScore()
            // The swapped arguments give descending order, and the sort is stable, so equal scores
            // keep chunks ahead of documents.
            return compareValues(secondScore, firstScore)
        }
    }

    companion object
}
