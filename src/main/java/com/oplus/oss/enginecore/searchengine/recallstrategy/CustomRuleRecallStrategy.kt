package com.oplus.oss.enginecore.searchengine.recallstrategy

import android.database.Cursor

import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.CustomRecallRule
import com.oplus.oss.config.rule.TimeSortResourcePattern
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchQueryParser
import com.oplus.oss.enginecore.searchengine.utils.SelectionManager
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.RecordTextRewriter
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter
import com.search.queryparser.textparser.QueryTermInfo
import com.search.queryparser.utils.TimeRange

import org.json.JSONArray
import org.json.JSONObject

/**
 * Custom rule recall strategy.
 *
 * Supports: bill generalization, calendar birthday, file ticket, time sort recall.
 */
class CustomRuleRecallStrategy : BaseRecallStrategy() {

    private val ruleLazy by lazy { ConfigManager.getInstance().ruleConfig.getCustomRecallRule() }
    private val storageLazy by lazy { DatabaseManager.getInstance() }

    override fun recall(searchContext: SearchContext?): ResultList? {
        // Missing context, request or index name yields null; any index not listed below also
        // yields null, so only these resources get custom recall.
        val indexName = searchContext?.syntaxRequest?.index ?: return null
        if (searchContext == null) return null
        return when (indexName) {
            "calendar" -> recallBirthday(searchContext)
            "file" -> recallFileTicket(searchContext)
            "com.oplus.aimemory#billsDonate_Bills" -> recallBillGeneralization(searchContext)
            "com.oneplus.note#note", "com.coloros.note#note", "com.coloros.note#todo",
            "calendarTodo", "gallery", "com.oplus.aimemory#donate_AIMemory" -> recallTimeSort(searchContext)
            else -> null
        }
    }

    // ==================== Calendar Birthday ====================

    private fun recallBirthday(context: SearchContext): ResultList? {
        val indexID = context.syntaxRequest.indexID
        val keyword = context.syntaxRequest.keyword
        // The birthday rule supplies the keyword regex, the calendar type value, the row cap and
        // the title patterns used below.
        val rule = customRecallRule.birthdayRecallRule
        val birthdayKeywords = rule.birthdayKeywords

        // Check if keyword matches birthday keywords
        val pattern = Regex(birthdayKeywords)
        // Recall runs only when the query contains a birthday keyword somewhere; Regex.find
        // matches a substring, not the whole keyword.
        pattern.find(keyword) ?: return null

        // Query birthday events of the calendar
        val selection = "typeCom = '${rule.calendarBirthdayType}' LIMIT ${rule.birthdayMaxRecall}"
        val cursor = storage.queryMetaWithOrder(indexID, true, null, selection, null)
        DmpLog.debug("CustomRuleRecallStrategy", "recall [${cursor.count}], selection $selection")
        // Each row is kept only if the stored calendar field, looked up by its configured name,
        // yields a title whose extracted name appears in the keyword.
        val recallInfo = RecallInfo(cursor) { cursor ->
                val docID = cursor.getInt(0)
                val metaRecord = storage.getMetaRecord(indexID, docID)
                val fieldName = ConfigManager.getInstance().getIndexConfig(indexID).getStoreFieldId(rule.calendarFieldName)
                val birthdayFieldVal = metaRecord.getFieldValue(fieldName.toShort()) as? String ?: ""
                matchBirthdayTitle(birthdayFieldVal, keyword)
            }
        // sourceType and default scores are set only on the collected list; scores are skipped
        // when no docIDs were collected.
        return collectRecall(recallInfo)?.apply {
            sourceType = 4
            val ids = docIDs
            if (ids != null && !ids.isEmpty()) {
                withScores(generateDefaultScore(ids))
            }
        }
    }

    /**
     * The first pattern that matches the lowercased title and has the configured group decides the
     * result, and later patterns are not tried. For example, if group 1 captures "alice" from the
     * title, the keyword "alice birthday" matches. The keyword is not lowercased, and a blank
     * capture trims to "", which every keyword contains.
     */
    private fun matchBirthdayTitle(title: String, keyword: String): Boolean {
        val birthdayTitlePatterns = customRecallRule.birthdayRecallRule.birthdayTitlePatterns
        for (p in birthdayTitlePatterns) {
            val regex = Regex(p.pattern)
            val matchResult = regex.find(title.lowercase())
            if (matchResult != null && matchResult.groupValues.size > p.group) {
                val titleName = matchResult.groupValues[p.group].trim()
                return keyword.contains(titleName)
            }
        }
        return false
    }

    // ==================== File Ticket ====================

    private fun recallFileTicket(context: SearchContext): ResultList? {
        val indexID = context.syntaxRequest.indexID
        val resourceId = context.syntaxRequest.index
        val keyword = context.syntaxRequest.keyword
        val rule = customRecallRule.fileTicketRecallRule

        // Check keyword match
        val keywords = rule.ticketQueryKeywords
        val ticketPattern = Regex(keywords)
        // Without a ticket keyword in the query, no file recall happens.
        ticketPattern.find(keyword) ?: return null

        // Parse query for date range
        val (dateRange, _) = parseQueryTimeRange(context)
        // A ticket query with no parsed date range is not recalled either, because matching
        // depends on dates.
        if (dateRange == null) return null

        val dateConfig = ConfigManager.getInstance().ruleConfig.getSynonymContentLikeRule().dateSynonymRule
        val (startTime, endTime) = FallbackValues.toLocalDateTimePair(dateRange)
        val startDateTime = startTime
        val endDateTime = endTime
        // Ranges longer than maxTimeInDay days are rejected. With maxTimeInDay 3, a range from day
        // 1 at 00:00 to day 5 gives day 1 plus 3 = day 4, which is before day 5, so the method
        // returns null.
        if (startDateTime.plusDays(dateConfig.maxTimeInDay.toLong()).isBefore(endDateTime)) return null

        // Get file items
        val fileItems = storage.getIdsByString(indexID, "filenameCom LIKE ${rule.fileSuffix}", null)
        val result = ChunkInfoTableAdapter.getColumnPairsByDocIds(indexID, fileItems, arrayOf("chunkID", "docID"))

        // Groups the pairs by their second element, each key collecting its first elements.
        // Lookups below key this map by docID and walk the collected values as chunk IDs.
        val chunkDocIDMap = mutableMapOf<Int, MutableList<Int>>()
        for (pair in result) {
            val chunkID = pair.second
            chunkDocIDMap.getOrPut(chunkID) { mutableListOf() }.add(pair.first)
        }
        DmpLog.debug("CustomRuleRecallStrategy", "DocID Count: [${(chunkDocIDMap.toList().joinToString { formatGroupCount(it) })}]")

        // Files with more than maxChunkSize chunks are skipped to bound the text scan; files with
        // no entry count as zero chunks and pass.
        val filteredDocIDs = fileItems.filter { docID ->
            val chunkIDs = chunkDocIDMap[docID] ?: emptyList()
            chunkIDs.size <= rule.maxChunkSize
        }

        // Build date pattern
        val startDate = startDateTime.toLocalDate()
        val endDate = endDateTime.toLocalDate()
        // One string is produced for each date in the range in the configured format. Each is
        // escaped so format characters match literally, then all are joined into one alternation.
        val rangeStrings = StringMatchUtils.formatDateRange(startDate, endDate, dateConfig.ruleFormat)
        val regexPattern = Regex(rangeStrings.joinToString("|") { Regex.escape(it) })

        DmpLog.debug("CustomRuleRecallStrategy", "pdfs ${fileItems.size}, filteredPdfs ${filteredDocIDs.size}")

        val docIDs = mutableListOf<Int>()
        // Chunks are read one by one through the chunk processor, so cost grows with the number of
        // filtered files times their chunks.
        for (docID in filteredDocIDs) {
            val chunkIDs = chunkDocIDMap[docID] ?: emptyList()
            for (chunkID in chunkIDs) {
                val textContent = getChunkValue(resourceId, docID, chunkID)
                if (textContent != null && regexPattern.find(textContent) != null) {
                    // The docID is collected once, on its first matching chunk.
                    docIDs.add(docID)
                    break
                }
            }
        }
        // A zeroed ShortArray gives every recalled doc recall type 0.
        val ruleTypes = ShortArray(docIDs.size)
        return ResultList.createFromRaw(docIDs.size, docIDs.toIntArray()).withRecallTypes(ruleTypes)
    }

    private fun formatGroupCount(pair: Pair<Int, List<Int>>): CharSequence {
        return "${pair.first}-${pair.second.size}"
    }

    // ==================== Bill Generalization ====================

    private fun recallBillGeneralization(context: SearchContext): ResultList? {
        val billRule = customRecallRule.billGeneralizationRule
        // A missing bill rule means no bill recall at all, as opposed to an empty result.
        if (billRule == null) {
            DmpLog.debug("CustomRuleRecallStrategy", "No bill generalization rule")
            return null
        }
        val query = context.mixRequest.query
        val docIDs = mutableListOf<Int>()

        // Merchant
        val presets = billRule.merchantGeneralizations
        // Each preset's regex is tested against the lowercased query, and every matched preset
        // contributes all its merchant names.
        val matchedPresets = presets.filter { preset ->
            val regex = Regex(preset.pattern)
            regex.containsMatchIn(query.lowercase())
        }
        val merchantNames = matchedPresets.flatMap { it.merchants }
        docIDs.addAll(queryIndexIds(context, "merchantName", merchantNames))

        // Category
        val lang = RecordTextRewriter.sharedSuffix?.lowercase() ?: "zh"
        val categoryMap = billRule.categoryMap[lang] ?: billRule.categoryMap["zh"] ?: emptyMap()
        val categories = mutableListOf<String>()
        // A category is added when its word appears case-insensitively in the query; the map key,
        // not the word, is what gets queried.
        for ((category, cnWord) in categoryMap) {
            category.takeIf {
                query.lowercase().contains(cnWord.lowercase())
            }?.let { categories.add(it) }
        }
        val idsByCategory = queryIndexIds(context, "category", categories)
        // Merchant and category hits are concatenated in that order without removing duplicates.
        docIDs.addAll(idsByCategory)
        val ruleTypes = ShortArray(docIDs.size)
        return ResultList.createFromRaw(docIDs.size, docIDs.toIntArray()).withRecallTypes(ruleTypes)
    }

    private fun queryIndexIds(context: SearchContext, field: String, keywords: List<String>): List<Int> {
        // Empty keyword lists skip the database entirely.
        if (keywords.isEmpty()) return emptyList()
        val indexID = context.syntaxRequest.indexID
        val sqlWhere = SelectionManager.instance.getAvailableSelection(context)
        // Stored columns carry a "Com" suffix, and one placeholder is built per keyword.
        var selection = "${field}Com IN (${TableAdapter.buildPlaceholders(keywords.size)})"
        if (sqlWhere != null) {
            // Any availability selection is ANDed in front, and its args come first in
            // selectionArg so they line up with the placeholders in the SQL text.
            selection = "(${sqlWhere.sql}) AND ($selection)"
        }
        val selectionArg = (sqlWhere?.args ?: emptyList<String>()) + keywords
        val records = DatabaseManager.getInstance().getMetaRecordsByString(indexID, selection, selectionArg.toTypedArray())
        return records?.filterNotNull()?.map { it.size() } ?: emptyList()
    }

    // ==================== Time Sort Recall (Custom Rule) ====================

    /**
     * TimeSort recall based on custom rules.
     * Each resource has multiple contentPatterns (by recallType).
     * One SQL query is built per pattern; the queries are run together with UNION ALL.
     */
    private fun recallTimeSort(context: SearchContext?): ResultList? {
        if (context == null) return null
        val resourceId = context.syntaxRequest.index
        val indexID = context.syntaxRequest.indexID
        val timeSortRule = customRecallRule.timeSortRecallRule

        // Only resources with a content-pattern entry in the time-sort rule take part; others are
        // logged and skipped.
        val resourcePattern = timeSortRule?.resourceContentPatterns?.get(resourceId)
        if (resourcePattern == null) {
            DmpLog.debug("CustomRuleRecallStrategy", "TimeSortRecallRule not configured or resource=$resourceId not found, skip")
            return null
        }

        // ---- Phase 1: collect all conditions, generate complete SQL ----
        val rankedDocIDs = queryTimeSortDocIds(context, resourceId, indexID, resourcePattern)

        if (rankedDocIDs.isEmpty()) {
            DmpLog.debug("CustomRuleRecallStrategy", "TimeSortRecall: no docs recalled for resource: $resourceId")
            return null
        }

        // Every recalled doc gets the strategy's type as its recall type, and the list is tagged
        // "TimeSortRecall".
        val recallTypes = ShortArray(rankedDocIDs.size)
        java.util.Arrays.fill(recallTypes, type)
        val result = ResultList.createFromRaw(rankedDocIDs.size, rankedDocIDs.toIntArray())
            .withRecallTypes(recallTypes)
        result.sourceType = 0
        result.setCustomRecallTypeStr("TimeSortRecall")
        DmpLog.info("CustomRuleRecallStrategy", "TimeSortRecall: resource=$resourceId, recalled ${rankedDocIDs.size} docs, docIDs=${rankedDocIDs.joinToString(",")}")
        return result
    }

    private fun queryTimeSortDocIds(
        context: SearchContext,
        resourceId: String,
        indexID: Int,
        resourcePattern: TimeSortResourcePattern
    ): Set<Int> {
        // The LinkedHashSet keeps rows in cursor order, which follows the subquery order. A doc
        // returned by two recall types keeps its first position.
        val orderedRankedDocIDs = LinkedHashSet<Int>()
        val docIDsByType = linkedMapOf<String, MutableList<Int>>()
        val unionSqlList = mutableListOf<String>()
        val allArgs = mutableListOf<String>()

        for ((recallType, keywords) in resourcePattern.contentPatterns) {
            // Types with no keywords are skipped before any SQL is built.
            if (keywords.isEmpty()) continue

            val queryResult = buildRecallSql(context, resourceId, recallType)
            if (queryResult == null) {
                DmpLog.report("CustomRuleRecallStrategy", "Failed to build query selection for type: $recallType")
                continue
            }

            val (sql, args) = queryResult
            unionSqlList.add(sql)
            // Args are appended in subquery order, so the placeholders of the combined statement
            // stay aligned.
            args.forEach { allArgs.add(it) }
            // Registers the type so rows tagged with it are accepted in phase 2.
            docIDsByType.putIfAbsent(recallType, mutableListOf())
        }

        if (unionSqlList.isEmpty()) {
            return orderedRankedDocIDs
        }

        // ---- Phase 2: batch execute, distribute results by recallType ----
        val fullSql = unionSqlList.joinToString(" UNION ALL ")

        val db = DatabaseHelper.getHelper(indexID).openWritable()
        val cursor = db.rawQuery(fullSql, allArgs.toTypedArray())
        cursor?.use { c ->
            while (c.moveToNext()) {
                val docID = c.getInt(0)
                val recallType = c.getString(1)
                // Rows whose recall_type column is not a registered type are dropped.
                docIDsByType[recallType]?.apply {
                    add(docID)
                    orderedRankedDocIDs.add(docID)
                }
            }
        } ?: return orderedRankedDocIDs

        return orderedRankedDocIDs
    }

    private fun buildRecallSql(context: SearchContext, resourceId: String, recallType: String): Pair<String, Array<String>>? {
        val queryResult = buildTimeSortQuery(context, resourceId, recallType)
        // A null selection means the rule is incomplete, and the caller then skips that type.
        val selection = queryResult.selection ?: return null
        val args = queryResult.selectionArgs
        val orderBy = queryResult.orderBy
        val limit = queryResult.limit

        val baseWhere = "valid = 1"
        // Only rows with valid = 1 are considered; an empty selection leaves that as the whole
        // WHERE.
        val where = if (selection.isEmpty()) baseWhere else "$baseWhere AND ($selection)"
        val orderByClause = orderBy?.let { " ORDER BY $it" } ?: ""
        val limitClause = limit?.let { " LIMIT $it" } ?: ""

        val sql = """
            SELECT * FROM (
                SELECT docID, '$recallType' AS recall_type
                FROM metainfo
                WHERE $where
                $orderByClause
                $limitClause
            )
        """.trimIndent()

        return sql to (args?.toTypedArray() ?: emptyArray())
    }

    private fun buildTimeSortQuery(
        context: SearchContext,
        resourceId: String,
        recallType: String
    ): TimeSortQueryResult {
        val timeSortRule = customRecallRule.timeSortRecallRule
            ?: return TimeSortQueryResult(null, null, null, null)
        val resourcePattern = timeSortRule.resourceContentPatterns?.get(resourceId)
            ?: return TimeSortQueryResult(null, null, null, null)
        val keywords = resourcePattern.contentPatterns[recallType]
            ?: return TimeSortQueryResult(null, null, null, null)

        val filterFields = resourcePattern.fields
        val timeFields = resourcePattern.timeFields
        val maxRecallLimit = resourcePattern.maxRecallLimit
        // Fields, keywords and time fields are all required; any empty list gives a null
        // selection.
        if (filterFields.isEmpty() || keywords.isEmpty() || timeFields.isEmpty()) {
            return TimeSortQueryResult(null, null, null, null)
        }

        // WHERE conditions
        val fieldConditions = filterFields.map { field ->
            "(${keywords.joinToString(" OR ") { buildLikeCondition(field, it) }})"
        }
        val selection = fieldConditions.joinToString(" OR ")
        // The args follow the same field-then-keyword order, giving "%a%","%b%","%a%","%b%" for
        // that example.
        val selectionArgs = filterFields.flatMap { field ->
            keywords.map { "%$it%" }
        }.toTypedArray()

        // ORDER BY
        val orderByResult = buildTimeSortOrder(context, timeFields, resourceId)
            ?: return TimeSortQueryResult(null, null, null, null)
        val orderBy = orderByResult.orderBy

        return TimeSortQueryResult(
            selection = selection,
            selectionArgs = selectionArgs.toList(),
            orderBy = orderBy,
            limit = maxRecallLimit.toString()
        )
    }

    private fun buildTimeSortOrder(
        context: SearchContext,
        timeFields: List<String>,
        sourceName: String
    ): TimeSortOrderByResult? {
        if (timeFields.isEmpty()) return null

        val fieldExpr = buildFieldExpression(timeFields, sourceName)
        val (dateRange, _) = parseQueryTimeRange(context)
        val currentTimeMillis = System.currentTimeMillis()

        // With a parsed date range, docs inside it sort first with distance 0, then others by
        // their distance from the nearer edge, with ties broken newest first. For a range
        // 1000..2000, values 1500, 2500 and 500 get keys 0, 500 and 500. Without a range, docs
        // sort by their distance from the current time.
        val orderBy = dateRange?.let { range ->
            val (startMillis, endMillis) = FallbackValues.toMillisPair(range)
            "CASE WHEN $fieldExpr BETWEEN $startMillis AND $endMillis THEN 0 " +
                    "WHEN $fieldExpr < $startMillis THEN $startMillis - $fieldExpr " +
                    "ELSE $fieldExpr - $endMillis END ASC, " +
                    "$fieldExpr DESC"
        } ?: "ABS($fieldExpr - $currentTimeMillis) ASC"

        return TimeSortOrderByResult(
            orderBy = orderBy,
            timeFieldExpr = fieldExpr
        )
    }

    private fun buildFieldExpression(timeFields: List<String>, sourceName: String): String {
        // A single time field is used directly; several fields become a fallback CASE.
        return if (timeFields.size == 1) {
            buildTimeColumn(timeFields[0], sourceName)
        } else {
            buildCaseExpression(timeFields, sourceName)
        }
    }

    /**
     * Picks the first non-null field in order, with the last field as the default. For [a, b, c]
     * this gives "CASE WHEN a IS NOT NULL THEN a WHEN b IS NOT NULL THEN b ELSE c END", with each
     * result column converted by buildTimeColumn. Fields ending in schedulesTimesCom must also be
     * non-empty.
     */
    private fun buildCaseExpression(timeFields: List<String>, sourceName: String): String {
        val caseWhen = timeFields.dropLast(1).map { field ->
            val column = buildTimeColumn(field, sourceName)
            val condition = if (field.endsWith("schedulesTimesCom")) {
                "$field IS NOT NULL AND $field != ''"
            } else {
                "$field IS NOT NULL"
            }
            "WHEN $condition THEN $column"
        }.joinToString(" ")
        val elseClause = buildTimeColumn(timeFields.last(), sourceName)
        return "CASE $caseWhen ELSE $elseClause END"
    }

    private fun buildTimeColumn(field: String, sourceName: String): String {
        return when {
            // For memory schedules, the text before the first comma is taken, its 'T' is replaced
            // by a space, it is parsed as seconds with strftime('%s') and multiplied to
            // milliseconds, so it can be compared with millisecond bounds.
            sourceName == "com.oplus.aimemory#donate_AIMemory" && field.endsWith("schedulesTimesCom") -> {
                "(strftime('%s', replace(CASE " +
                        "WHEN instr($field, ',') > 0 THEN substr($field, 1, instr($field, ',') - 1) " +
                        "ELSE $field " +
                        "END, 'T', ' ')) * 1000)"
            }
            // Gallery time fields are scaled by 1000 to match the millisecond range bounds; other
            // sources are used as stored.
            sourceName == "gallery" -> "($field * 1000)"
            else -> field
        }
    }

    private fun buildLikeCondition(field: String, keyword: String): CharSequence {
        // Only the placeholder is built here; the keyword is bound separately as "%keyword%".
        return "$field LIKE ?"
    }

    private data class RecallInfo(
        val cursor: Cursor,
        val predicate: (Cursor) -> Boolean
    )


    private fun collectRecall(info: RecallInfo): ResultList {
        val (cursor, recordFilter) = info
        /**
         * Collection stops once exactly `limit` docs pass the filter. A limit of 0 or below is
         * never reached after the first add, so it imposes no cap.
         */
        val limit = customRecallRule.maxRecallLimit
        val docIDs = mutableListOf<Int>()
        try {
            while (cursor.moveToNext()) {
                val docID = cursor.getInt(0)
                if (recordFilter.invoke(cursor)) {
                    docIDs.add(docID)
                    if (docIDs.size == limit) {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            throw DatabaseReadWriteException(e, 5010)
        } finally {
            // The cursor is closed on every path, so callers hand over ownership of it.
            cursor.close()
        }
        val recallTypes = ShortArray(docIDs.size)
        java.util.Arrays.fill(recallTypes, type)
        return ResultList.createFromRaw(docIDs.size, docIDs.toIntArray()).withRecallTypes(recallTypes)
    }

    private fun getChunkValue(resId: String, docID: Int, chunkID: Int): String? {
        val resourceID = ConfigManager.getInstance().getResourceId(resId)
        // A missing chunk config or list yields null, and that file chunk is treated as not
        // matching.
        val chunkConfig = ConfigManager.getInstance().getChunkconfig(resourceID) ?: return null
        val chunkConfigs = chunkConfig.chunkOnConfigs ?: return null
        // Only the first chunk configuration is used to read the chunk text.
        val config = chunkConfigs[0] ?: return null
        return config.getGetProcessor().getValue(config, resourceID, docID, chunkID)
    }

    private data class TimeSortQueryResult(
        val selection: String?,
        val selectionArgs: List<String>?,
        val orderBy: String?,
        val limit: String?
    )

    private data class TimeSortOrderByResult(
        val orderBy: String,
        val timeFieldExpr: String
    )

    private fun parseQueryTimeRange(context: SearchContext): Pair<TimeRange?, List<QueryTermInfo>> {
        /**
         * One search field is built per configured tokenize strategy, and the fields are combined
         * with the union strategy.
         */
        val strategies = RUSManager.getInstance().rusConfig.aiSearchConfig.tokenizeStrategies

        val queryReq = JSONObject().apply {
            put("searchFields", JSONArray().apply {
                strategies.forEach { strategyName ->
                    put(JSONObject().apply {
                        put("strategy", strategyName)
                        put("fieldName", "fieldName")
                        put("fieldBoost", 1.0)
                    })
                }
            })
            put("fieldRelation", "UnionFieldStrategy")
        }

        /**
         * A failed parse gives no date range and no terms, so callers treat it like a query
         * without a time.
         */
        val query = AISearchQueryParser.parseQuery(context, queryReq) ?: return null to emptyList()
        /**
         * Only the first parsed date range is used; any later ranges are ignored.
         */
        return query.getTimeRanges()?.getDateRangeList()?.getOrNull(0) to query.getTerms()
    }

    // ==================== Lazy property accessors ====================

    private val customRecallRule: CustomRecallRule
        get() = ruleLazy

    private val storage: DatabaseManager
        get() = storageLazy
}
