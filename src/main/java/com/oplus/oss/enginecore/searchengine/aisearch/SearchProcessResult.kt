package com.oplus.oss.enginecore.searchengine.aisearch

import com.search.queryparser.textparser.QueryTermInfo

/**
 * 搜索处理结果
 *
 * 封装搜索处理阶段各组件的结果
 */
data class SearchProcessResult(
    val hitTerms: HashMap<Int, Set<QueryTermInfo>>,
    val filteredDocs: List<Int>,
    val queryTerms: Set<String>?,
    val termsNum: Int,
    val hitTermsNum: Int,
    val termRatio: Float,
    val prRatio: Float
)
