/*
 * Recalls documents whose metadata columns contain money or date text implied by the keyword. The
 * money rule runs first: if the whole keyword matches its input pattern and an extracted amount
 * lies in range, the amount is written in several forms and each column is matched with LIKE.
 * Next, the query parser's first date range is expanded into formatted date strings when the range
 * is short enough. Both branches append to one OR clause with a parallel argument list and add
 * their recall caps. A single metadata query then runs, and its first column is read as doc ids.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import android.database.Cursor
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.MoneyExtractPattern
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchQueryParser
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.search.queryparser.textparser.QueryTermInfo
import com.search.queryparser.utils.TimeRange
import java.time.LocalDate
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

open class SynonymContentLikeRecallStrategy(private val resource: String) : BaseRecallStrategy() {

    private val dateSynonymRule = ConfigManager.getInstance().ruleConfig.getSynonymContentLikeRule().dateSynonymRule
    private val moneySynonymRule = ConfigManager.getInstance().ruleConfig.getSynonymContentLikeRule().moneySynonymRule

    /**
     * Columns for this resource, else the "default" entry, else none. Each name gets a "Com"
     * suffix, so "date" becomes "dateCom". With no columns, the date clause is empty.
     */
    val dateColumns: List<String> = (dateSynonymRule.resourceColumns[resource]
        ?: dateSynonymRule.resourceColumns[DEFAULT_RESOURCE]
        ?: emptyList()).map { it + "Com" }

    /**
     * moneySynonymRule may be null, in which case there are no money columns and the money branch
     * in recall is skipped.
     */
    val moneyColumns: List<String> = (moneySynonymRule?.resourceColumns?.get(resource)
        ?: moneySynonymRule?.resourceColumns?.get(DEFAULT_RESOURCE)
        ?: emptyList()).map { it + "Com" }

    /**
     * The field JSON uses the literal "fieldName" for every strategy. Only the first date range is
     * returned, and a null parse result yields no range and no terms.
     */
    private fun searchQueryInfo(searchContext: SearchContext): Pair<TimeRange?, List<QueryTermInfo>> {
        val searchStrategies = RUSManager.getInstance().rusConfig.aiSearchConfig.tokenizeStrategies
        val searchFieldJson = JSONObject()
        val searchFields = JSONArray()
        searchStrategies.forEach {
            searchFields.put(JSONObject().apply {
                put("strategy", it)
                put("fieldName", "fieldName")
                put("fieldBoost", 1.0)
            })
        }
        searchFieldJson.put("searchFields", searchFields)
        searchFieldJson.put("fieldRelation", "UnionFieldStrategy")
        val treeQuery = AISearchQueryParser.parseQuery(searchContext, searchFieldJson)
            ?: return Pair(null, emptyList())

        val dateRangeList = treeQuery.timeRanges?.getDateRangeList()
        val timeRanges = if (!dateRangeList.isNullOrEmpty()) dateRangeList[0] else null
        return Pair(timeRanges, treeQuery.terms)
    }

    /**
     * Every pattern has its placeholders replaced. For 50, a pattern "¥%%money_numeric%%" becomes
     * "¥50". A null rule or null pattern list gives no patterns.
     */
    private fun buildMoneyPatterns(moneyValue: Int): List<String> {
        val value = moneyValue.toString()
        val chineseNum = StringMatchUtils.toChineseNumeral(moneyValue)
        val uppercaseNum = StringMatchUtils.toChineseCapitalNumeral(moneyValue)
        return moneySynonymRule?.extendPattern?.map {
            it.replace("%%money_numeric%%", value)
                .replace("%%money_chinese%%", chineseNum)
                .replace("%%money_uppercase%%", uppercaseNum)
        } ?: emptyList()
    }

    /**
     * A null cursor gives null, not an empty list. docIds is sized to the full cursor count, and
     * column 0 of every row is read as a doc id.
     */
    private fun readRecallResults(cursor: Cursor?, maxResultCount: Int): ResultList? {
        if (cursor == null) return null
        val resultCount = cursor.count
        val docIds = IntArray(resultCount)
        val types = ShortArray(resultCount)
        // Every result is tagged with the inherited recall type.
        types.fill(type)
        var count = 0
        try {
            cursor.use {
                while (cursor.moveToNext()) {
                    docIds[count] = cursor.getInt(0)
                    count++
                }
            }
        } catch (e: Exception) {
            // Any failure while reading rows is rethrown as DatabaseReadWriteException with code
            // 5010. cursor.use closes the cursor in either case.
            throw DatabaseReadWriteException(e, 5010)
        }
        // The reported count is capped: 30 rows with a maxResultCount of 20 report 20.
        return ResultList.createFromRaw(min(resultCount, maxResultCount), docIds)
            .withRecallTypes(types)
    }

    /**
     * The clause and its arguments in buildDateLikeArgs must stay paired. Both loop over columns
     * and then date strings in the same order, so the i-th placeholder matches the i-th argument.
     * For example, 2 columns and 3 date strings give 6 "LIKE ?" terms joined by OR.
     */
    private fun buildDateLikeClause(startDate: LocalDate, endDate: LocalDate): String {
        val dateStrings = StringMatchUtils.formatDateRange(startDate, endDate, dateSynonymRule.ruleFormat)
        val conditions = mutableListOf<String>().apply {
            dateColumns.forEach { col -> dateStrings.forEach { add("$col LIKE ?") } }
        }
        return conditions.joinToString(" OR ")
    }

    private fun buildDateLikeArgs(startDate: LocalDate, endDate: LocalDate): Array<String> {
        val dateStrings = StringMatchUtils.formatDateRange(startDate, endDate, dateSynonymRule.ruleFormat)
        val args = mutableListOf<String>().apply {
            // Each date string is wrapped in % so it matches anywhere in the column value.
            dateColumns.forEach { col -> dateStrings.forEach { add("%${it}%") } }
        }
        return args.toTypedArray()
    }

    /**
     * Pairs with buildMoneyLikeArgs in the same way: columns times patterns placeholders, each in
     * the same order as its argument.
     */
    private fun buildMoneyLikeClause(moneyValue: Int): String {
        val patterns = buildMoneyPatterns(moneyValue)
        val conditions = mutableListOf<String>().apply {
            moneyColumns.forEach { col -> patterns.forEach { add("$col LIKE ?") } }
        }
        return conditions.joinToString(" OR ")
    }

    private fun buildMoneyLikeArgs(moneyValue: Int): Array<String> {
        val patterns = buildMoneyPatterns(moneyValue)
        val args = mutableListOf<String>().apply {
            moneyColumns.forEach { col -> patterns.forEach { add("%${it}%") } }
        }
        return args.toTypedArray()
    }

    /**
     * keyword must be set before the money branch, because extractMoneyGroup reads it.
     */
    override fun recall(searchContext: SearchContext): ResultList? {
        val indexID = searchContext.syntaxRequest.indexID
        keyword = searchContext.syntaxRequest.keyword
        val likeArgs = mutableListOf<String>()
        var likeClause = ""
        var maxResultCount = 0

        // Runs only when a money rule exists and the whole keyword matches its input pattern. The
        // first extract pattern that returns a group supplies the amount.
        moneySynonymRule?.let { rule ->
            val pattern = Regex(rule.inputPattern)
            if (pattern.matches(keyword)) {
                val moneyStr = rule.moneyExtractPatterns
                    .asSequence()
                    .mapNotNull { extractMoneyGroup(it) }
                    .firstOrNull() ?: ""
                // -1 marks an amount that could not be parsed
                val moneyValue = try {
                    moneyStr.toInt()
                } catch (e: NumberFormatException) {
                    -1
                }
                // Both unparsable amounts and amounts outside the configured range add nothing to
                // the query.
                if (moneyValue != -1 && moneyValue in rule.moneyRange.toIntRange()) {
                    likeClause += buildMoneyLikeClause(moneyValue)
                    likeArgs += buildMoneyLikeArgs(moneyValue)
                    maxResultCount += rule.maxRecall
                }
            }
        }

        val (timeRange, _) = searchQueryInfo(searchContext)
        if (timeRange != null) {
            val (startTime, endTime) = FallbackValues.toLocalDateTimePair(timeRange)
            // only short date ranges are expanded into LIKE conditions
            if (startTime.plusDays(dateSynonymRule.maxTimeInDay.toLong()).isAfter(endTime)) {
                val dateClause = buildDateLikeClause(
                    startTime.toLocalDate(), endTime.toLocalDate()
                )
                // " OR " is inserted only when both the money and the date clauses exist, so a
                // lone clause never gets a dangling OR.
                if (likeClause.isNotEmpty() && dateClause.isNotEmpty()) {
                    likeClause += " OR "
                }
                likeClause += dateClause
                likeArgs += buildDateLikeArgs(startTime.toLocalDate(), endTime.toLocalDate())
                // Each branch that contributes conditions adds its own cap, so the result limit is
                // the sum of the active branches' maxRecall.
                maxResultCount += dateSynonymRule.maxRecall
            }
        }

        // With no money or date condition, no database query runs and an empty list is returned.
        if (likeClause.isNotEmpty()) {
            val cursor = DatabaseManager.getInstance()
                .queryMetaWithOrder(indexID, true, null,
                    likeClause, likeArgs.toTypedArray())
            return readRecallResults(cursor, maxResultCount)
        }
        return ResultList.createEmptyResultList()
    }

    /**
     * Returns the requested group of the first match in keyword, or null if there is no match or
     * the group index does not exist. A group that exists but took no part in the match yields "",
     * which recall then treats as an unparsable amount.
     */
    private fun extractMoneyGroup(extPattern: MoneyExtractPattern) : String? {
        val regex = Regex(extPattern.pattern)
        val matchResult = regex.find(keyword)
        return matchResult?.groupValues?.getOrNull(extPattern.group)
    }

    companion object {
        private const val DEFAULT_RESOURCE = "default"
    }
}
