/*
 * Merges result lists into one combined iterable, and filters with a RecycleBinValidator built
 * once from the request's index id. filterResults checks each document with isNotEncrypted
 * together with the source name of the thread's current search context. filterDocIds checks raw
 * ids with isValid, so the two filters apply different checks to the same validator.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.validate.RecycleBinValidator

/**
 * 笔记业务校验合并器，
 * 使用 RecycleBinValidator 过滤结果。
 */
class NoteValidatingCombiner(private val context: SearchContext) : Combiner {

    private val validator = RecycleBinValidator(context.syntaxRequest.indexID)
    private val noteResources = listOf("com.coloros.note", "com.oneplus.note")

    /**
     * 启动合并流
     */
    override fun combine(
        resultLists: List<ResultList>?
    ): Iterable<CombineDocInfo>? {
        // Returns null both for a null or empty input and for an input that holds only nulls, so
        // callers must handle null rather than an empty iterable.
        if (resultLists.isNullOrEmpty() || resultLists.filterNotNull().isEmpty()) return null

        // The strategy count is read from the context in SearchContextHolder, not from the
        // constructor's context.
        val length = SearchContextHolder.getContext().syntaxRequest.recallStrategies.size
        val iterators = resultLists.filterNotNull().map { it.iterator() }
        return CombinedResults(iterators, DefaultResultMerger(), length)
    }

    /**
     * 过滤逻辑：结合当前搜索上下文的来源剔除校验不通过的文档
     */
    override fun filterResults(sortedList: List<CombineDocInfo>): List<CombineDocInfo> {
        // The safe call yields a null source when no context is set, and that null is passed on to
        // the validator as is.
        val resource = SearchContextHolder.getContext()?.sourceName

        val resultList = ArrayList<CombineDocInfo>()
        sortedList.forEach { info ->
            val docId = if (info.sortRank >= 0) info.sortRank else info.docId
            if(validator.isNotEncrypted(docId, resource)){
                resultList.add(info)
            }
        }

        return resultList
    }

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
