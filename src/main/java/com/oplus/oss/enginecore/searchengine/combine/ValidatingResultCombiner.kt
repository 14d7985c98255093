/*
 * Merges result lists into one combined iterable, and filters documents and raw ids through a
 * BriefStatusValidator built once from the request's index id. Unlike its sibling combiners,
 * filterResults accepts a null list and returns a new empty list for it. Both filters keep the
 * input order and drop each entry the validator rejects.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.validate.BriefStatusValidator

/**
 * 通用型校验合并器
 * 功能：执行结果合并，并使用 BriefStatusValidator 进行过滤
 */
class ValidatingResultCombiner(
    private val context: SearchContext
) : Combiner {

    private val validator = BriefStatusValidator(context.syntaxRequest.indexID)

    /**
     * 启动合并流
     */
    override fun combine(
        resultLists: List<ResultList>?
    ): Iterable<CombineDocInfo>? {
        // Returns null both for a null or empty input and for an input that holds only nulls, so
        // callers must handle null rather than an empty iterable.
        if (resultLists.isNullOrEmpty() || resultLists.filterNotNull().isEmpty()) return null

        // The strategy count comes from SearchContextHolder's context, not from the context held
        // by this combiner.
        val length = SearchContextHolder.getContext().syntaxRequest.recallStrategies.size
        val iterators = resultLists.filterNotNull().map { it.iterator() }

        return CombinedResults(iterators, DefaultResultMerger(), length)
    }

    /**
     * 过滤逻辑：剔除校验不通过的文档
     */
    override fun filterResults(sortedList: List<CombineDocInfo>?): List<CombineDocInfo> {
        val result = mutableListOf<CombineDocInfo>()
        sortedList?.forEach { info ->
            val docId = if (info.sortRank >= 0) info.sortRank else info.docId
            if (validator.isValid(docId)) {
                result.add(info)
            }
        }
        return result
    }

    /**
     * 过滤逻辑：剔除校验不通过的文档
     */
    override fun filterDocIds(docList: List<Int>): List<Int> {

        // An empty input is returned as the same instance instead of a new list.
        if (docList.isEmpty()) {
            return docList
        }

        val resultList = mutableListOf<Int>()
        for (docId in docList) {
            if (validator.isValid(docId)) {
                resultList.add(docId)
            }
        }

        return resultList
    }
}
