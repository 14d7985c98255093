/*
 * Merges several result lists into one combined iterable, and filters documents and raw doc ids
 * through a BriefTypeValidator built for the request's index id. combine only wraps the list
 * iterators and does no filtering. Filtering happens later through filterResults or filterDocIds,
 * which keep the input order and drop each entry the validator rejects.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.validate.BriefTypeValidator

/**
 * 业务校验器合并器
 *
 * 通用的合并器，仅使用 BriefTypeValidator 验证结果有效性
 */
class DocIdValidatingCombiner(private val context: SearchContext) : Combiner {
    /**
     * Built once, when the combiner is constructed, from the constructor context's index id, so
     * every later filter call uses the same validator.
     */
    private val validator = BriefTypeValidator(context.syntaxRequest.indexID)

    /**
     * 启动合并流
     */
    override fun combine(
        resultLists: List<ResultList>?
    ): Iterable<CombineDocInfo>? {
        // Returns null both for a null or empty input and for an input that holds only nulls, so
        // callers must handle null rather than an empty iterable.
        if (resultLists.isNullOrEmpty() || resultLists.filterNotNull().isEmpty()) return null

        // The strategy count comes from the context in SearchContextHolder, not from the context
        // passed to the constructor.
        val length = SearchContextHolder.getContext().syntaxRequest.recallStrategies.size
        val iterators = resultLists.filterNotNull().map { it.iterator() }
        return CombinedResults(iterators, DefaultResultMerger(), length)
    }

    override fun filterResults(sortedList: List<CombineDocInfo>): List<CombineDocInfo> {
        val result = ArrayList<CombineDocInfo>()
        sortedList.forEach { info ->
            val docId = if (info.sortRank >= 0) info.sortRank else info.docId
            if(validator.isValid(docId)){
                result.add(info)
            }
        }

        return result
    }

    override fun filterDocIds(docList: List<Int>): List<Int> {
        // An empty input is returned as the same instance instead of a new list.
        if (docList.isEmpty()) {
            return docList
        }

        val resultList = mutableListOf<Int>()
        for (docId in docList) {
            if(validator.isValid(docId)){
                resultList.add(docId)
            }
        }

        return resultList
    }
}
