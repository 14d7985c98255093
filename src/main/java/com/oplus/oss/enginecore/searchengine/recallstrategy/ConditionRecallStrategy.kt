/*
 * A recall call first checks that the resource is supported, parses terms and a time range from
 * the context when the constructor gave neither, sets the recall multiplier and the keyword, and
 * then asks buildSelectionForResource for a per-resource SqlSelection. That selection is ANDed
 * with any selection from SelectionManager and run against the meta table. For calendar-like
 * resources with a time range, ids from CalendarRepeatQuery are merged into the cursor. The first
 * column of the cursor then becomes a ResultList of doc ids with this strategy's recall type and
 * default scores. queryTerms, timeRange, keyword and recallMultiplier are state that recall fills
 * before any builder reads them, so the builders only give correct results inside recall.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import android.database.Cursor
import android.database.MatrixCursor
import android.os.Environment
import com.oplus.oss.bussiness.calendar.UtcTimeUtils
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.query.CalendarRepeatQuery
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchQueryParser
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues
import com.oplus.oss.enginecore.searchengine.utils.SelectionManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import com.search.queryparser.textparser.QueryTermInfo
import com.search.queryparser.utils.TimeRange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Recalls results by building SQL selections from the parsed query terms and time range
 * for file, note, todo, calendar and AI memory resources, and querying the meta table.
 *
 * @see QueryTermInfo
 */

class ConditionRecallStrategy(
    val resource: String,
    private var queryTerms: List<QueryTermInfo>?,
    private var timeRange: TimeRange?
) : BaseRecallStrategy() {
    /**
     * Written only in recall, for calendar-like resources that have a time range and a query that
     * is not NON_REPEAT_QUERY. It is true when CalendarRepeatQuery returned at least one id, and
     * it stays false if recall never reaches that lookup.
     */
    private var repeatRuleMatched: Boolean = false
    /**
     * recall throws IllegalArgumentException for any resource outside this list. Every entry has
     * its own branch in buildSelectionForResource, so the else branch there returns null only for
     * unsupported names.
     */
    private val supportedResources by lazy {
        listOf(
            "file",
            "com.oneplus.note#note",
            "com.coloros.note#note",
            "calendar",
            "com.oneplus.note#todo",
            "com.coloros.note#todo",
            "calendarTodo",
            "com.oplus.aimemory#donate_AIMemory"
        )
    }
    /**
     * Resources whose meta results get merged with repeat-rule ids from CalendarRepeatQuery when a
     * time range is present. Membership is an exact string comparison.
     */
    private val calendarResources = listOf(
        "calendar",
        "com.oneplus.note#note",
        "com.coloros.note#todo",
        "calendarTodo"
    )
    /**
     * Starts at 1, and recall sets it to 10 for "ai" and "sniffing_condition" searches. It scales
     * topKLimit, the near-range calendar limit and the AI memory limit. Nothing sets it back to 1.
     */
    private var recallMultiplier = 1
    /**
     * Resolved on first use. Its path string becomes the prefix of a LIKE pattern on
     * absolutePathCom.
     */
    private val downloadDirectory: File by lazy {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }

    /**
     * Maps query term types to names looked up in the resource's fileTypeConfigs. Term types
     * missing here, such as DOWNLOAD, PPT or XLS, contribute nothing in buildTermTypeClause.
     */
    private val termTypeMap by lazy {
        mutableMapOf("PHOTO" to "image",
            "AUDIO" to "audio",
            "VIDEO" to "video",
            "DOCUMENT" to "document")
    }

    // AI 搜索 topK 的 5%，至少 3 条，再乘以召回倍数
    private val topKLimit by lazy {
        // Example: aiSearchTopK 200 gives 200 * 0.05 = 10 rows, or 100 with multiplier 10. With 40
        // the result would be 2, which is raised to 3. Because the delegate is lazy, the value is
        // fixed at its first read, so it carries whatever multiplier recall had set by then.
        val baseLimit = OSSConfig.getInstance().aiSearchTopK
        (baseLimit * 0.05).toInt().coerceAtLeast(3) * recallMultiplier
    }

    /**
     * Each rule object is fetched from ConfigManager once per instance, on first use.
     */
    private val calendarConditionRule by lazy {
        ConfigManager.getInstance().ruleConfig.getCalendarConditionRule()
    }
    private val aiMemoryConditionRule by lazy {
        ConfigManager.getInstance().ruleConfig.getAIMemoryConditionRule()
    }

    private val todoCompletionRule by lazy {
        ConfigManager.getInstance().ruleConfig.getTodoCompletionRule()
    }


    /**
     * Builds up to two alternatives joined by OR. The first is a filename LIKE match limited to
     * document types, used when the keyword is 5 to 12 characters long. The second is a
     * type-and-time clause, used when hasFileTermOrRange allows it. Returns null when neither
     * applies. Example: keyword "budget_q3" (9 chars) with a PHOTO term and a time range gives
     * "(filenameCom LIKE ? AND typeCom in (d)) OR (typeCom in (p) AND lastModifiedCom BETWEEN a
     * AND b)" with the single arg "%budget_q3%".
     */
    private fun buildFileSelection(): SqlSelection? {
        val timeAndTypeClause = if (!hasFileTermOrRange()) null else {
            val termTypes = queryTerms?.map { it.getmTermType() }?.toSet() ?: emptySet()
            val conditions = mutableListOf<String>()
            // A DOWNLOAD term restricts paths to the Downloads directory. This condition is ANDed
            // with the type and time conditions below.
            if (termTypes.contains("DOWNLOAD")) {
                conditions.add(buildAbsolutePathClause())
            }

            // PPT or XLS terms replace type matching with file-extension matching, so a PHOTO term
            // in the same query is ignored here.
            val hasOffice = termTypes.contains("PPT") || termTypes.contains("XLS")
            if (hasOffice) {
                conditions.add(buildOfficeTypeClause(
                    termTypes.contains("PPT"),
                    termTypes.contains("XLS")
                ))
            } else {
                // Falls back to the document type set when no term maps through termTypeMap, for
                // example a query that has only a time range.
                conditions.add(buildTermTypeClause() ?: buildFileTypeClause())
            }

            // Filters on lastModifiedCom in epoch millis. The clause is absent when timeRange is
            // null.
            buildTimeRangeClause("lastModifiedCom")?.let {
                conditions.add(it)
            }
            conditions.joinToString(" AND ")
        }

        // Both length bounds are inclusive: keywords of 5 and 12 characters qualify, while 4 and
        // 13 do not.
        val filenameLikeClause = if (keyword.run { length in 5..12}) {
            "filenameCom LIKE ? AND ${buildFileTypeClause()}"
        } else null
        val selections = listOfNotNull(filenameLikeClause, timeAndTypeClause)
        // filenameLikeClause holds the only placeholder in the whole selection, so there is one
        // arg when it exists and none otherwise.
        val args = if (filenameLikeClause != null) listOf("%$keyword%") else emptyList()
        if (selections.isEmpty()) return null
        // Each alternative is wrapped in parentheses so its inner ANDs bind before the OR. Results
        // come newest first, capped at topKLimit.
        return SqlSelection(
            selection = selections.joinToString(" OR ") { "($it)" },
            selectionArgs = args,
            orderBy = "lastModifiedCom DESC",
            limit = topKLimit.toString()
        )
    }

    private fun getFileSelection(): SqlSelection? = buildFileSelection()

    /**
     * Looks up the value configured for "document" in this resource's fileTypeConfigs and yields
     * "typeCom in (value)". The !! throws NullPointerException when that name is not configured.
     */
    private fun buildFileTypeClause(): String {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(resource)
        val fileTypeConfig = indexConfig.fileTypeConfigs.associate { it.name to it.value }
        return listOf("document").map {
            fileTypeConfig[it]!!
        }.toSet().let {
            "typeCom in (${it.joinToString(",")})"
        }
    }

    /**
     * Maps each query term through termTypeMap to a configured type value and removes duplicates.
     * Example: PHOTO and VIDEO terms give "typeCom in (v1,v2)" with their configured values.
     * Returns null when no term maps, letting the caller fall back to buildFileTypeClause. A
     * mapped name that is missing from fileTypeConfigs throws through !!.
     */
    private fun buildTermTypeClause(): String? {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(resource)
        val fileTypeConfig = indexConfig.fileTypeConfigs.associate { it.name to it.value }
        return queryTerms?.mapNotNull {
            termTypeMap[it.getmTermType()]?.let{termType ->
                fileTypeConfig[termType]!!
            }
        }?.toSet()?.let {
            if (it.isEmpty()) {
                null
            } else {
                "typeCom in (${it.joinToString(",")})"
            }
        }
    }

    /**
     * The directory path is written into the SQL text rather than bound as an argument. The
     * trailing % matches anything beneath that directory.
     */
    private fun buildAbsolutePathClause() =
        "absolutePathCom LIKE '$downloadDirectory%'"

    /**
     * Formats both ends of the range as ISO local date-time strings in the device's default zone,
     * for a column holding text timestamps. BETWEEN then compares strings. Returns null without a
     * time range.
     */
    private fun buildIsoTimeRangeClause(column: String): String? {
        val range = timeRange?.let {
            FallbackValues.toMillisPair(it)
        } ?: return null

        val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
        val isoStart = Instant.ofEpochMilli(range.first).atZone(ZoneId.systemDefault()).format(dateTimeFormatter)
        val isoEnd = Instant.ofEpochMilli(range.second).atZone(ZoneId.systemDefault()).format(dateTimeFormatter)
        return "$column BETWEEN '$isoStart' AND '$isoEnd'"
    }

    /**
     * A numeric BETWEEN in epoch millis, inclusive at both ends. Returns null without a time
     * range.
     */
    private fun buildTimeRangeClause(timeColumn: String): String? {
        val range = timeRange?.let{ FallbackValues.toMillisPair(it)} ?: return null
        return "$timeColumn BETWEEN ${range.first} AND ${range.second}"
    }

    /**
     * Each flag adds an extension pair matched on filenameCom. With both flags set, the result is
     * "((ppt pair) OR (xls pair))". The only caller passes at least one true flag.
     */
    private fun buildOfficeTypeClause(containsPPt: Boolean, contains: Boolean): String {
        val conditions: MutableList<String> = ArrayList()
        if (containsPPt) {
            conditions.add("(filenameCom like '%.ppt' OR filenameCom like '%.pptx')")
        }
        if (contains) {
            conditions.add("(filenameCom like '%.xls' OR filenameCom like '%.xlsx')")
        }
        return "(${conditions.joinToString(" OR ")})"
    }

    /**
     * Notes match only on update time. Without a time range there is no selection, and recall
     * returns null.
     */
    private fun buildUpdateTimeSelection(): SqlSelection? =
        timeRange?.let {
            SqlSelection(
                selection = buildTimeRangeClause("update_timeCom"),
                orderBy = "update_timeCom DESC",
                limit = topKLimit.toString()
            )
        }

    /**
     * Takes the first case that applies. In order: a finished or unfinished phrase in the keyword;
     * then a time range on alarm_timeCom, optionally narrowed by repeat type; then an explicit
     * repeat or non-repeat query, ordered by how far the alarm time is from now. A query with no
     * status, time or repeat words returns null.
     */
    private fun buildTodoSelection(): SqlSelection? {
        val todoStatus = getTodoStatus()
        if (todoStatus == "finished") {
            return SqlSelection(
                selection = "finish_timeCom != '0'",
                orderBy = "ABS(update_timeCom - ${System.currentTimeMillis()}) ASC",
                limit = todoCompletionRule.maxChunkUpload.toString()
            )
        }

        if (todoStatus == "unfinished") {
            return SqlSelection(
                selection = "finish_timeCom = '0'",
                orderBy = "ABS(update_timeCom - ${System.currentTimeMillis()}) ASC",
                limit = todoCompletionRule.maxChunkUpload.toString()
            )
        }


        // 根据时间范围构建查询条件
        if (timeRange != null) {
            // 构建基础查询条件：使用闹钟时间字段作为过滤条件
            val alarmTimeClause = buildTimeRangeClause("alarm_timeCom")

            // 获取重复查询类型以构建相应的 SQL 片段
            val repeatTypeClause = when (getRepeatQueryType()) {
                "REPEAT_QUERY" -> "AND repeat_ruleCom IS NOT NULL "
                "NON_REPEAT_QUERY" -> "AND repeat_ruleCom IS NULL "
                else -> ""
            }

            // Example: a REPEAT_QUERY with a range gives "alarm_timeCom BETWEEN a AND b AND
            // repeat_ruleCom IS NOT NULL ", capped at topKLimit and ordered newest update first.
            return SqlSelection(
                selection = "$alarmTimeClause $repeatTypeClause",
                orderBy = "update_timeCom DESC",
                limit = topKLimit.toString()
            )
        }
        // Without a time range, only an explicit repeat or non-repeat query yields a selection.
        // Its size comes from repeatQueryRule.maxRecallSize instead of topKLimit.
        when(getRepeatQueryType()) {
            "REPEAT_QUERY" -> {
                return SqlSelection(
                    selection = "repeat_ruleCom IS NOT NULL",
                    orderBy = "ABS(alarm_timeCom - ${System.currentTimeMillis()}) ASC",
                    limit = calendarConditionRule.repeatQueryRule.maxRecallSize.toString())
            }
            "NON_REPEAT_QUERY" -> {
                return SqlSelection(
                    selection = "repeat_ruleCom IS NULL",
                    orderBy = "ABS(alarm_timeCom - ${System.currentTimeMillis()}) ASC",
                    limit = calendarConditionRule.repeatQueryRule.maxRecallSize.toString())
            }
            "NORMAL_QUERY" -> return null
            else -> {}
        }
        return null
    }

    /**
     * Uses the same case order as buildTodoSelection but on different columns: start_timeCom for
     * time and rruleCom for repetition.
     */
    private fun buildCalendarTodoSelection(): SqlSelection? {
        val todoStatus = getTodoStatus()
        if (todoStatus == "finished") {
            // Unlike buildTodoSelection, a NULL finish time counts as unfinished here, so the
            // finished case must also exclude NULL.
            return SqlSelection(
                selection = "finish_timeCom != '0' AND finish_timeCom IS NOT NULL",
                orderBy = "ABS(update_timeCom - ${System.currentTimeMillis()}) ASC",
                limit = todoCompletionRule.maxChunkUpload.toString()
            )
        }

        if (todoStatus == "unfinished") {
            return SqlSelection(
                selection = "finish_timeCom = '0' OR finish_timeCom IS NULL",
                orderBy = "ABS(update_timeCom - ${System.currentTimeMillis()}) ASC",
                limit = todoCompletionRule.maxChunkUpload.toString()
            )
        }

        // 根据时间范围构建查询条件
        if (timeRange != null) {
            // 构建基础查询条件：使用开始时间字段作为过滤条件
            val alarmTimeClause = buildTimeRangeClause("start_timeCom")

            // 获取重复查询类型以构建相应的 SQL 片段
            val repeatTypeClause = when (getRepeatQueryType()) {
                "REPEAT_QUERY" -> "AND rruleCom IS NOT NULL "
                "NON_REPEAT_QUERY" -> "AND rruleCom IS NULL "
                else -> ""
            }

            return SqlSelection(
                selection = "$alarmTimeClause $repeatTypeClause",
                orderBy = "update_timeCom DESC",
                limit = topKLimit.toString()
            )
        }
        when(getRepeatQueryType()) {
            "REPEAT_QUERY" -> {
                return SqlSelection(
                    selection = "rruleCom IS NOT NULL",
                    orderBy = "ABS(start_timeCom - ${System.currentTimeMillis()}) ASC",
                    limit = calendarConditionRule.repeatQueryRule.maxRecallSize.toString())
            }
            "NON_REPEAT_QUERY" -> {
                return SqlSelection(
                    selection = "rruleCom IS NULL",
                    orderBy = "ABS(start_timeCom - ${System.currentTimeMillis()}) ASC",
                    limit = calendarConditionRule.repeatQueryRule.maxRecallSize.toString())
            }
            "NORMAL_QUERY" -> return null
            else -> {}
        }
        return null
    }


    /**
     * The final shape is ((time) AND (apps) AND (labels)) OR ((time) AND (notes)), with any
     * missing part dropped. Args follow the placeholders left to right: app names, then label
     * patterns, then the keyword for instr. Returns null only when no part applies at all.
     */
    private fun buildAIMemorySelection(): SqlSelection? {
        // 时间条件：创建时间命中，或日程时间命中（仅存在 mixRequest 时）
        // 文本条件：应用名、标签或备注关键词命中，并与时间条件组合
        val searchContext = SearchContextHolder.getContext()

        // Both time clauses are null without a time range. The schedule clause also needs
        // mixRequest and compares ISO text.
        val createTimeSelection = buildTimeRangeClause("createdTimeCom")
        val scheduleTimeSelection =
            if (searchContext.mixRequest == null) {
                null
            } else {
                buildIsoTimeRangeClause("schedulesTimesCom")
            }

        // 读取库中的应用名，排除需要忽略的名称
        val metaCursor = MetaInfoTableAdapter.queryPage(ConfigManager.getInstance().getResourceId(
            resource
        ), arrayOf("appNameCom"), 0, 500)
        // Collects the distinct, non-null app names from rows 0 to 499 of the meta table, minus
        // escapeNames, in first-seen order.
        val dbApps = LinkedHashSet<String>()
        while (metaCursor.moveToNext()) {
            val app = if (metaCursor.isNull(0)) null else metaCursor.getString(0)
            if (app != null && !aiMemoryConditionRule.appNameGeneralizeRule.escapeNames.contains(app)) {
                dbApps.add(app)
            }
        }
        metaCursor.close()

        // 配置中没有的应用名，使用泛化规则生成匹配模式
        val finalAppNameMapping =
            aiMemoryConditionRule.appNamePatterns.toMutableMap().apply {
                // Names already in appNamePatterns keep their configured pattern, and the rest get
                // one from generalizeAppName. Every pattern is then tested case-insensitively
                // against the keyword. The matched app names become both the IN placeholders and
                // their args, or null when none match.
                dbApps.forEach { app ->
                    if (!containsKey(app)) {
                        put(app, generalizeAppName(app))
                    }
                }
            }

        // 找出关键词命中的应用名
        val matchedApps =
            finalAppNameMapping.entries
                .mapNotNull { (app, pattern) ->
                    if (Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(keyword)) app else null
                }
                .takeIf { it.isNotEmpty() }
        // 用于传递 matchedApps 的参数
        val matchedAppsArgs: List<String>? = matchedApps

        // 用于构建 matchedAppsSql 的占位符逻辑
        val matchedAppsSql: String? = matchedApps
            ?.joinToString(",") { "?" } // 将应用名替换为 ? 占位符
            ?.let { placeholders ->
                "appNameCom IN ($placeholders) COLLATE NOCASE"
            }

        // 选择标签规则
        val memoryLabelPattern =
            if (hasSpecialQuery()) {
                // 如果包含特殊查询标识，则使用“SpecialQuery”模式
                aiMemoryConditionRule.memoryLabelPatterns.firstOrNull { it.name == "SpecialQuery" }
            } else {
                // 否则，在普通模式中查找第一个匹配的模式
                aiMemoryConditionRule.memoryLabelPatterns
                    .filter { it.name != "SpecialQuery" } // 排除掉特殊查询模式
                    .firstOrNull { Regex(it.regex).find(keyword) != null }
            }


        // 匹配关键词命中的标签
        val matchedLabels = memoryLabelPattern?.labels
            ?.let { labels ->
                matchLabels(keyword, labels).takeIf { it.isNotEmpty() }
            }

        // Wrapping labelsCom in commas makes each label match as a whole item. For example, the
        // pattern "%,work,%" hits "work" at the start, middle or end of "home,work", but not
        // inside "homework".
        val labelClause = matchedLabels?.joinToString(" OR ") { "(',' || labelsCom || ',') LIKE ?" }

        // One bound arg per label, in the same order as labelClause's placeholders. The list is
        // empty when no label matched.
        val labelArgs = matchedLabels?.map { "%,$it,%" } ?: emptyList()
        // 备注包含在关键词中（仅存在 mixRequest 且关键词非空时）
        val notesKeywordClause = if (searchContext.mixRequest != null && keyword.isNotBlank()) {
            "instr(?, notesCom) > 0"
        } else {
            null
        }
        // instr(?, notesCom) > 0 tests whether the notes text occurs inside the keyword, the
        // reverse of a LIKE on notes. For example, notes "gym" matches keyword "gym at noon".
        val notesKeywordArgs = if (searchContext.mixRequest != null && keyword.isNotBlank()) {
            keyword
        } else null

        // A match on either time column is enough, so the two are ORed. Without a time range this
        // is null, and the app, label and notes conditions stand alone.
        val timeClause = listOfNotNull(createTimeSelection, scheduleTimeSelection)
            .joinToString(" OR ") { "($it)" }
            .ifEmpty { null }

        // 时间条件 AND 应用名条件 AND 标签条件
        val notesClause = listOfNotNull(timeClause, matchedAppsSql, labelClause)
            .joinToString(" AND ") { "($it)" }
            .ifEmpty { null }

        // 时间条件 AND 备注关键词条件
        val textClause = notesKeywordClause?.let { clause ->
            listOfNotNull(timeClause, clause)
                .joinToString(" AND ") { "($it)" }
                .ifEmpty { null }
        }

        // Example: a time range plus one matched app, with no labels or notes, gives
        // "(((createdTimeCom BETWEEN a AND b)) AND (appNameCom IN (?) COLLATE NOCASE))" with one
        // arg.
        val mergeClause = listOfNotNull(notesClause, textClause)
            .joinToString(" OR ") { "($it)" }
            .ifEmpty { null }

        // 参数顺序与 SQL 中 ? 占位符的顺序一致
        val notesFullArgs: List<String> = matchedAppsArgs.orEmpty() + labelArgs + listOfNotNull(notesKeywordArgs)

        // The limit is the rule's maxChunkRecall times the multiplier, and results come newest
        // first.
        return if (mergeClause.isNullOrBlank()) {
            null
        } else {
            SqlSelection(
                selection = mergeClause,
                selectionArgs = notesFullArgs,
                orderBy = "createdTimeCom DESC",
                limit = (aiMemoryConditionRule.maxChunkRecall * recallMultiplier).toString(),
            )
        }
    }

    // 应用名本身加上各泛化模式替换出的名称，以 | 连接
    private fun generalizeAppName(appName: String): String {
        val generalizeRule = aiMemoryConditionRule.appNameGeneralizeRule
        // Each generalize pattern that finds a match contributes one name per replacement, each
        // made by Regex.replace over the whole app name.
        val generalizedNames = generalizeRule.generalizePatterns.flatMap { pattern ->
            val regex = Regex(pattern.pattern)
            if (regex.find(appName) != null) {
                pattern.replacements.map { regex.replace(appName, it) }
            } else {
                emptyList()
            }
        }
        // For example, if one pattern matches and yields replacements A and B, the result is
        // "appName|A|B", each name matched literally. Patterns that do not match add nothing.
        return (listOf(appName) + generalizedNames).joinToString("|") { Regex.escape(it) }
    }

    /**
     * First adds every label key found in the keyword together with all values listed under it,
     * then every value found in the keyword on its own, ignoring case. A value can therefore
     * appear twice. Example: for labels {work: [meeting, office]}, the keyword "office tasks"
     * gives [office], and the keyword "work" gives [work, meeting, office].
     */
    private fun matchLabels(keyword: String, labels: Map<String, List<String>>): List<String> {
        val keys = labels.keys
        val values = labels.values.flatten().toSet()
        return mutableListOf<String>().apply {
            keys.filter { containsIgnoreCase(keyword, it) }.forEach {
                add(it)
                labels[it]?.let(::addAll)
            }
            values.filter { containsIgnoreCase(keyword, it) }.forEach(::add)
        }
    }

    /**
     * Takes the supportRes names whose value equals this resource. Each name is tried against the
     * patterns that list it, with {resources} in the regex replaced by the name, and the whole
     * keyword must match. Returns false when the matcher, its supportRes or its patterns are
     * absent.
     */
    private fun hasSpecialQuery(): Boolean {
        val specialQueryRule = ConfigManager.getInstance().ruleConfig.getSpecialQueryMatcher()
        val supportRes = specialQueryRule?.supportRes?.filter { it.value == resource }?.keys ?: return false

        return supportRes.any { res ->
            specialQueryRule.patterns?.any { queryRegex ->
                queryRegex.resources.contains(res) && Regex(queryRegex.regex.replace("{resources}",res)).matchEntire(keyword) != null
            } ?: false
        }.also {
            if (it) {
                DmpLog.debug("ConditionRecallStrategy", "$resource hit special query")
            }
        }
    }

    /**
     * Takes the first case that applies. In order: a time range gives an overlap query; then the
     * rule's repeat keywords; then an explicit repeat or non-repeat query. Otherwise the result is
     * null. Every non-null case excludes rows with statusCom 2.
     */
    private fun buildCalendarSelection(): SqlSelection? {
        val keywords = keyword ?: ""

        // 根据时间范围构建查询条件
        if (timeRange != null) {
            // Near ranges, as decided by isNearCalendarRange, use the calendar rule's own limit
            // times the multiplier instead of topKLimit.
            val limit =
                if (isNearCalendarRange()) {
                    calendarConditionRule.maxCalendarLimit * recallMultiplier
                } else {
                    topKLimit
                }
            // 获取重复查询类型以构建相应的 SQL 片段
            val repeatTypeClause = when (getRepeatQueryType()) {
                "REPEAT_QUERY" -> "AND isRepeatCom IS NOT NULL "
                "NON_REPEAT_QUERY" -> "AND isRepeatCom IS NULL "
                else -> ""
            }

            // The !! cannot throw here because this branch runs only with a non-null timeRange. A
            // mutable property gets no smart cast, which is why !! is written out.
            val (startMillis, endMillis) = FallbackValues.toMillisPair(timeRange!!)
            DmpLog.debug("ConditionRecallStrategy", "create calendar selection ${FallbackValues.toLocalDateTimePair(timeRange!!)}")

            // 全天日程（allDayIndexCom = 1）的起止时间需加上时区偏移
            val transStartMillis =  UtcTimeUtils.getTimeZoneOffset()
            val start =
                "(CASE WHEN allDayIndexCom = 1 THEN $startMillis + $transStartMillis ELSE $startMillis END)"
            val end =
                "(CASE WHEN allDayIndexCom = 1 THEN $endMillis + $transStartMillis ELSE $endMillis END)"

            // An event overlaps the range when it starts at or before the range's end and ends
            // after its start. Example: for a range of 10:00–12:00, events at 11:00–13:00 and
            // 08:00–10:01 match, but one ending exactly at 10:00 does not.
            return SqlSelection(
                selection = "startTimeCom <= $end AND endTimeCom > $start AND statusCom != 2 $repeatTypeClause",
                orderBy = "startTimeCom DESC",
                limit = limit.toString(),
            )
        }
        // 处理普通重复查询（无时间范围）
        val repeatPattern = Regex(calendarConditionRule.repeatKeywords.keys.joinToString("|"))
        // The keys of repeatKeywords are joined as regex alternatives, and an empty key set gives
        // an empty pattern that matches any keyword. On a hit, the query recalls repeating events
        // that started at or before now and have lastDateCom equal to 0, equal to endTimeCom, or
        // at or after now.
        if (repeatPattern.containsMatchIn(keywords)) {
            val currentTime = System.currentTimeMillis()
            val timeClause = "(lastDateCom = 0 OR lastDateCom = endTimeCom OR lastDateCom >= $currentTime) AND startTimeCom <= $currentTime"
            val finalClause = "($timeClause) AND isRepeatCom IS NOT NULL AND statusCom != 2"

            return SqlSelection(
                selection = finalClause,
                orderBy = "startTimeCom DESC",
                limit = calendarConditionRule.maxCalendarLimit.toString(),
                )
        }

        when(getRepeatQueryType()) {
            "REPEAT_QUERY" -> {
                return SqlSelection(
                    selection = "isRepeatCom IS NOT NULL AND statusCom != 2",
                    orderBy = "ABS(startTimeCom - ${System.currentTimeMillis()}) ASC",
                    limit = calendarConditionRule.repeatQueryRule.maxRecallSize.toString())
            }
            "NON_REPEAT_QUERY" -> {
                return SqlSelection(
                    selection = "isRepeatCom IS NULL AND statusCom != 2",
                    orderBy = "ABS(startTimeCom - ${System.currentTimeMillis()}) ASC",
                    limit = calendarConditionRule.repeatQueryRule.maxRecallSize.toString())
            }
            "NORMAL_QUERY" -> return null
            else -> {}
        }
        return null
    }

    /**
     * True only for ranges spanning 0 to maxTimeInDay whole days. Such a range qualifies if it
     * starts after tomorrow's midnight, or if it starts today and the context keyword contains one
     * of ruleKeywords. A range starting exactly at tomorrow's midnight falls into the second case.
     * A range starting yesterday is never near.
     */
    private fun isNearCalendarRange(): Boolean {
        timeRange?.let {
            val (start, end) = FallbackValues.toLocalDateTimePair(it)
            val betweenDays = ChronoUnit.DAYS.between(start, end)
            if (betweenDays < 0 || betweenDays > calendarConditionRule.maxTimeInDay) {
                return false
            }
            if (start.isAfter(LocalDateTime.now().toLocalDate().atStartOfDay().plusDays(1))) {
                return true
            }
            if (start.isAfter(LocalDateTime.now().toLocalDate().atStartOfDay().minusSeconds(1))) {
                if (calendarConditionRule.ruleKeywords.isEmpty()) return false
                return calendarConditionRule.ruleKeywords.any {
                    // Reads the keyword from SearchContextHolder's context rather than from the
                    // keyword field.
                    SearchContextHolder.getContext().syntaxRequest.keyword.contains(it)
                }
            }
        }
        return false
    }

    /**
     * A resource without a keyword pattern in repeatQueryRule is always NORMAL_QUERY. Otherwise
     * the lowercased keyword is first tested for the resource pattern and a non-repeat word, in
     * either order, and then for a repeat word. When both kinds of word appear, the non-repeat
     * test wins. The regexes are rebuilt on every call.
     */
    private fun getRepeatQueryType(): String {
        val repeatRule = calendarConditionRule.repeatQueryRule
        val keywordPattern = repeatRule.keywords[resource] ?: return NORMAL_QUERY
        val negativePattern = Regex("($keywordPattern).*(${repeatRule.nonRepeatKeyword})|(${repeatRule.nonRepeatKeyword}).*($keywordPattern)")
        val positivePattern = Regex("($keywordPattern).*(${repeatRule.repeatKeyword})|(${repeatRule.repeatKeyword}).*($keywordPattern)")

        return keyword?.let { keyword ->
            when {
                keyword.lowercase().contains(negativePattern) -> NON_REPEAT_QUERY
                keyword.lowercase().contains(positivePattern) -> REPEAT_QUERY
                else -> NORMAL_QUERY
            }
        } ?: NORMAL_QUERY
    }

    /**
     * Reflects the most recent recall that reached the repeat-id lookup.
     */
    fun getRepeatRuleMatched(): Boolean {
        return repeatRuleMatched
    }

    /**
     * With no file-type term, the answer is simply whether a time range exists. With one, a
     * DOWNLOAD term or a time range is also needed. So a bare PHOTO term yields false, and
     * buildFileSelection then has only the filename LIKE branch.
     */
    private fun hasFileTermOrRange(): Boolean {
        val terms = listOf("PHOTO", "AUDIO", "VIDEO",
            "DOCUMENT", "PPT", "XLS")
        val termTypes = queryTerms?.firstOrNull { it.getmTermType() in terms }
        val downloadTerm = queryTerms?.firstOrNull { it.getmTermType() == "DOWNLOAD" }
        if (termTypes == null) return timeRange != null
        return downloadTerm != null || timeRange != null
    }

    private fun getTodoStatus(): String {
        val unfinishedPattern = Regex("(${todoCompletionRule.unfinishedKeywords}).*(${todoCompletionRule.todoKeywords})|" +
                "(${todoCompletionRule.todoKeywords}).*(${todoCompletionRule.unfinishedKeywords})")
        val finishedPattern = Regex("(${todoCompletionRule.finishedKeywords}).*(${todoCompletionRule.todoKeywords})|" +
                "(${todoCompletionRule.todoKeywords}).*(${todoCompletionRule.finishedKeywords})")

        return keyword?.let {
            when {
                it.contains(unfinishedPattern) -> "unfinished"
                it.contains(finishedPattern) -> "finished"
                else -> "none"
            }
        } ?: "none"
    }

    /**
     * Without a time range there is nothing to look up, and the list is empty.
     */
    private fun getCalendarRepeatIds() : List<Int> {
        return timeRange?.let {
            val millisPair = FallbackValues.toMillisPair(it)
            CalendarRepeatQuery(resource, millisPair).getRepeatIds()
        } ?: emptyList()
    }

    /**
     * Reads the int in the first column of each meta row, appends the repeat ids, and drops
     * duplicates while keeping first occurrences. Example: meta [5, 9] and repeat [9, 12] give
     * rows 5, 9, 12. The input cursor is closed, and the result can exceed the SQL limit.
     */
    private fun mergeRepeatIds(cursor: Cursor?, ids: List<Int>) : Cursor {
        val matrixCursor = MatrixCursor(arrayOf("docID"))
        val docIds = mutableListOf<Int>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    docIds.add(cursor.getInt(0))
                } while (cursor.moveToNext())
            }
        }

        (docIds + ids).distinct().forEach {
            matrixCursor.addRow(arrayOf(it))
        }
        cursor?.close()
        return matrixCursor
    }

    /**
     * Reads the first column of each row as a doc id into arrays sized by cursor.count, and tags
     * every entry with this strategy's type. A null cursor gives an empty list. use closes the
     * cursor, and any read failure is rethrown as DatabaseReadWriteException with code 5010.
     */
    override fun generateResultList(cursor: Cursor?): ResultList? {
        if (cursor == null) {
            return ResultList.createEmptyResultList()
        }
        val count = cursor.count
        val docIds = IntArray(count)
        val recallTypes = ShortArray(count)
        recallTypes.fill(type)
        try {
            cursor.use {
                var index = 0
                while (it.moveToNext()) {
                    docIds[index] = it.getInt(0)
                    index++
                }
            }
        } catch (e: Exception) {
            throw DatabaseReadWriteException(e, 5010)
        }
        return ResultList.createFromRaw(count, docIds).withRecallTypes(recallTypes)
    }

    override fun recall(searchContext: SearchContext): ResultList? {
        if (!supportedResources.contains(resource)) {
            throw IllegalArgumentException("current resource: [$resource] not support ConditionRecallStrategy")
        }

        // Terms and range are parsed from the context only when the constructor supplied neither.
        // Either one may still be null afterwards.
        if (queryTerms == null && timeRange == null) {
            parseQueryTerms(searchContext)
        }
        // This must run before buildSelectionForResource, because topKLimit captures the
        // multiplier on its first read.
        when (searchContext.searchType) {
            "ai", "sniffing_condition" -> recallMultiplier = 10
            else -> {}
        }
        this.keyword = searchContext.syntaxRequest.keyword ?: ""
        // A null selection ends recall with null, so no query runs for this resource.
        val selection = buildSelectionForResource() ?: return null
        val likeSelection = SelectionManager.instance.getAvailableSelection(searchContext)
        // With no SelectionManager selection, ours is kept. If ours is blank, theirs replaces it.
        // Otherwise both are ANDed with their args first, matching placeholder order. Example: "a
        // LIKE ?" [x] and "b = ?" [y] give "(a LIKE ? AND b = ?)" with [x, y].
        val pair = if (likeSelection == null) {
            selection.selection to selection.selectionArgs
        } else {
            if (selection.selection.isNullOrBlank()) {
                likeSelection.sql to likeSelection.args
            } else {
                "(${likeSelection.sql} AND ${selection.selection})" to (likeSelection.args + selection.selectionArgs)
            }
        }
        // copy keeps the builder's orderBy and limit.
        val concatSelection = selection.copy(selection = pair.first, selectionArgs = pair.second)
        DmpLog.debug("ConditionRecallStrategy", "ConditionRecallStrategy resource:[$resource] selection: [$selection] concatSelection: [$concatSelection]")
        // An empty arg list is passed as null rather than as an empty array.
        val metaCursor = DatabaseManager.getInstance().queryMetaWithOrderAndGroup(
            ConfigManager.getInstance().getResourceId(resource),
            true, null,
            concatSelection.selection,
            concatSelection.selectionArgs.takeIf { it.isNotEmpty() }?.toTypedArray(),
            concatSelection.orderBy,
            concatSelection.limit)
        var finalCursor: Cursor? = metaCursor
        if (calendarResources.contains(resource)) {
            // Repeat ids are looked up only when there is a time range and the query is not
            // explicitly non-repeat. repeatRuleMatched records whether any ids came back.
            if (timeRange != null && getRepeatQueryType() != NON_REPEAT_QUERY) {
                val repeatIds = getCalendarRepeatIds()
                if (repeatIds.isNotEmpty()) {
                    DmpLog.debug("ConditionRecallStrategy", "matchCalenderRepeatRule ids: $repeatIds")
                    finalCursor = mergeRepeatIds(metaCursor, repeatIds)
                }
                repeatRuleMatched = repeatIds.isNotEmpty()
            }
        }
        // setSourceType(4) is applied to every returned list, and default scores are added only
        // when doc ids exist.
        return generateResultList(finalCursor)?.apply {
            setSourceType(4)
            if (docIDs?.isNotEmpty() == true) {
                withScores(generateDefaultScore(docIDs))
            }
        }
    }

    private fun buildSelectionForResource() = when (resource) {
        "file" -> getFileSelection()
        "calendar" -> buildCalendarSelection()
        "com.oplus.aimemory#donate_AIMemory" -> buildAIMemorySelection()
        "com.oneplus.note#note" -> buildUpdateTimeSelection()
        "com.coloros.note#note" -> buildUpdateTimeSelection()
        "com.oneplus.note#todo" -> buildTodoSelection()
        "com.coloros.note#todo" -> buildTodoSelection()
        "calendarTodo" -> buildCalendarTodoSelection()
        else -> null
    }

    /**
     * Builds a field spec with one entry per tokenize strategy from the RUS AI search config, all
     * on FIELD_NAME with boost 1.0 and a union relation, and passes it to AISearchQueryParser.
     * Only the first date range becomes timeRange, and terms replace queryTerms even when they are
     * null. A null parse result leaves both unchanged.
     */
    private fun parseQueryTerms(context: SearchContext) {
        val tokenizeStrategies = RUSManager.getInstance().rusConfig.aiSearchConfig.tokenizeStrategies

        val jsonObj = JSONObject()
        val jsonArray = JSONArray()
        tokenizeStrategies.map { strategy ->
            JSONObject().apply {
                put("strategy", strategy)
                put("fieldName", FIELD_NAME)
                put("fieldBoost", 1.0)
            }
        }.forEach{ jsonArray.put(it) }
        jsonObj.put("searchFields", jsonArray)
        jsonObj.put("fieldRelation", "UnionFieldStrategy")
        AISearchQueryParser.parseQuery(context, jsonObj)?.let {
            if (!it.timeRanges?.dateRangeList.isNullOrEmpty()) {
                timeRange = it.timeRanges.dateRangeList[0]
            }
            queryTerms = it.terms
        }
    }

    /**
     * Markers returned by getRepeatQueryType. The builders' when branches compare against the same
     * strings, written out literally.
     */
    companion object {
        private const val REPEAT_QUERY = "REPEAT_QUERY"
        private const val NORMAL_QUERY = "NORMAL_QUERY"
        private const val NON_REPEAT_QUERY = "NON_REPEAT_QUERY"
        private const val FIELD_NAME = "ConditionFieldName"

        /**
         * Callers pass the text to search as value and the label as keyword.
         */
        fun containsIgnoreCase(value: String, keyword: String): Boolean {
            return value.contains(keyword, ignoreCase = true)
        }
    }

    /**
     * Carries the pieces of one meta query. selectionArgs bind to the ? placeholders in order, and
     * limit is kept as a string.
     */
    data class SqlSelection(
        val selection: String? = null,
        val selectionArgs: List<String> = emptyList(),
        val orderBy: String? = null,
        val limit: String? = null
    ) {
        /**
         * Renders an SQL-like tail for the debug log in recall, skipping blank parts. Example:
         * selection "a = 1" with limit "10" gives "WHERE a = 1 LIMIT 10". Args are not shown.
         */
        override fun toString(): String = buildList {
            selection?.trim()?.takeIf { it.isNotEmpty() }?.let { add("WHERE $it") }
            orderBy?.trim()?.takeIf { it.isNotEmpty() }?.let { add("ORDER BY $it") }
            limit?.trim()?.takeIf { it.isNotEmpty() }?.let { add("LIMIT $it") }
        }.joinToString(" ")
    }
}
