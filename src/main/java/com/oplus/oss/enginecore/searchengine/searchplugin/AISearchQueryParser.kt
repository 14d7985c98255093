/*
 * Turns a search context's syntax request into a parsed Query. It builds a JSON object with index,
 * keyword, search strategy and calling package, then hands it to the shared QueryParserProxy
 * instance. Failures in either step are logged rather than thrown, so callers get a Query or null
 * and must check the terms themselves.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy
import com.search.queryparser.Query
import org.json.JSONException
import org.json.JSONObject

object AISearchQueryParser {
/**
 * 执行查询解析。
 *
 * @param searchContext 信息
 * @return 查询解析对象, 解析失败返回 null
 */
@JvmStatic
@JvmOverloads
fun parseQuery(
    searchContext: SearchContext, searchStrategyJson: JSONObject? = null
): Query? {
    val searchContextRequest = searchContext.syntaxRequest
    // 构造查询解析输入的JSON
    val queryJson = JSONObject()
    // A JSONException here only stops the remaining puts; parsing still runs on whatever fields
    // were already added.
    try {
        queryJson.put("index", searchContextRequest.index)
        queryJson.put("keyword", searchContextRequest.keyword)
        // An explicitly passed strategy takes precedence over the one carried in the request.
        queryJson.put(
            "searchStrategy", searchStrategyJson ?: searchContextRequest.searchStrategy
        )
        queryJson.put("callingPackage", searchContext.sourceName)
    } catch (e: JSONException) {
        DmpLog.error(TAG, "query json generate fail, exception:" + e)
    }

    // 进行查询解析
    var query: Query? = null
    try {
        DmpLog.debug(TAG, "start parse query")
        val queryParser = QueryParserProxy.getInstance()
        query = queryParser.parseJson(queryJson)
    } catch (e: Exception) {
        DmpLog.error(
            TAG, "parse query [" + DmpLog.sanitize(queryJson.toString()) + "] fail, " + DmpLog.formatThrowable(
                e
            )
        )
    }
    // Missing or empty terms are only logged; the query object is still returned, so a non-null
    // result may have no terms.
    if (query == null || query.terms == null || query.terms.isEmpty()) {
        DmpLog.error(TAG, "parse query [" + DmpLog.sanitize(queryJson.toString()) + "] is null")
    }
    return query
}
}

private const val TAG = "AISearchRecallStrategyFactory"
