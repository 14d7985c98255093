/*
 * Matches an incomplete user query against recommend-query patterns from the RUS config and
 * extracts a date range from a term through the query parser. categoryTerms maps pattern category
 * names to resource names. parseTimeRange builds a JSON query against the "calendar" index and
 * returns the first parsed date range. The two prefix methods scan the configured patterns in
 * order and return the type and prefix of the first hit, reading the config fresh on each call.
 */
package com.oplus.oss.enginecore.searchengine.query

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy
import com.search.queryparser.Query
import com.search.queryparser.utils.TimeRange
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Recommendation query matching and prefix extraction tool.
 */
object RecommendQueryMatcher {

    private const val TAG = "CommonUtil"

    /**
     * Built once when the object is first initialized, so the ConfigManager resource names are
     * captured then and not re-read later.
     */
    val categoryTerms = mapOf(
        "timeInterval" to listOf(
            "calendar",
            ConfigManager.getNoteTodoResource(),
            "calendarTodo"
        ),
        "memory" to listOf(
            "com.oplus.aimemory#donate_AIMemory"
        ),
        "general" to listOf(
            "file",
            "com.oplus.aimemory#donate_AIMemory",
            "calendar",
            ConfigManager.getNoteTodoResource(),
            ConfigManager.getNoteResource(),
            "calendarTodo"
        ),
        "schedule" to listOf(
            "calendar",
            ConfigManager.getNoteTodoResource(),
            "calendarTodo"
        ),
        "calendar" to listOf(
            "calendar"
        ),
        "todo" to listOf(
            ConfigManager.getNoteTodoResource(),
            "calendarTodo"
        )
    )

    /**
     * Parses a time range from a query string using query parser.
     */
    @JvmStatic
    fun parseTimeRange(matchedTerm: String): TimeRange? {
        // The !! throws if the config yields no strategy list, and this happens outside any try
        // block.
        val tokenizeStrategies = RUSManager.getInstance().getRUSConfig().getAISearchConfig().getTokenizeStrategies()
        val searchFields = JSONArray()
        for (tokenizeStrategy in tokenizeStrategies!!) {
            // Each strategy becomes its own field entry, all on the same field name with boost
            // 1.0, and the fields are combined with a union strategy.
            val fieldJson = JSONObject()
            fieldJson.put("strategy", tokenizeStrategy)
            fieldJson.put("fieldName", "ConditionFieldName")
            fieldJson.put("fieldBoost", 1.0)
            searchFields.put(fieldJson)
        }

        val searchStrategy = JSONObject()
        searchStrategy.put("searchFields", searchFields)
        searchStrategy.put("fieldRelation", "UnionFieldStrategy")

        val queryJson = JSONObject()
        // A JSONException is only logged, and whatever was put into queryJson so far is still
        // handed to the parser.
        try {
            queryJson.put("index", "calendar")
            queryJson.put("keyword", matchedTerm)
            queryJson.put("searchStrategy", searchStrategy)
        } catch (e: JSONException) {
            DmpLog.error(TAG, "query json generate fail, exception:$e")
        }
        var query: Query? = null
        try {
            DmpLog.debug(TAG, "start parse query=$matchedTerm")
            // Any parser exception is logged and leads to a null result.
            query = QueryParserProxy.getInstance().parseJson(queryJson)
        } catch (e: Exception) {
            DmpLog.error(TAG, "parse query [${DmpLog.sanitize(queryJson.toString())}] fail, ${DmpLog.formatThrowable(e)}")
        }
        if (query == null) {
            return null
        }
        val timeRanges = query.getTimeRanges()
        // The safe call covers a missing time-range holder, and only the first date range is
        // returned while any later ones are dropped.
        val dateRangeList: List<TimeRange>? = timeRanges?.getDateRangeList()
        if (!dateRangeList.isNullOrEmpty()) {
            return query.getTimeRanges().getDateRangeList()[0]
        }
        return null
    }

    @JvmStatic
    fun findCompletionPrefix(incompleteQuery: String): Pair<String, String>? {
        val rUSConfig = RUSManager.getInstance().getRUSConfig()
        val recommendQueryConfig = rUSConfig.getAISearchConfig().getRecommendQueryConfig()
        // Only patterns of type "memory" or "general" are consulted, so every other type is
        // skipped.
        for (countPattern in recommendQueryConfig.patterns) {
            if (
                "memory" == countPattern.type ||
                "general" == countPattern.type
            ) {
                val findPrefix = countPattern.findPrefix(incompleteQuery)
                // A prefix equal to the whole input is rejected and the scan moves on, so a hit
                // always leaves some text after the prefix.
                if (findPrefix != null && findPrefix != incompleteQuery) {
                    DmpLog.debug(TAG, "findPrefix input=" + incompleteQuery + ", prefixWord=" + findPrefix)
                    return Pair(countPattern.type, findPrefix)
                }
            }
        }
        return null
    }

    @JvmStatic
    fun matchPrefixPair(incompleteQuery: String): Pair<String, String>? {
        val rUSConfig = RUSManager.getInstance().getRUSConfig()
        val recommendQueryConfig = rUSConfig.getAISearchConfig().getRecommendQueryConfig()
        // Unlike findCompletionPrefix, this tries every pattern type and accepts any non-null
        // match, including one equal to the input.
        for (countPattern in recommendQueryConfig.patterns) {
            val matchPrefix = countPattern.matchPrefix(incompleteQuery)
            if (matchPrefix != null) {
                DmpLog.debug(TAG, "matchPrefix prefix=" + incompleteQuery + ", word=" + matchPrefix)
                return Pair(countPattern.type, matchPrefix)
            }
        }
        return null
    }
}
