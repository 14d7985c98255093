/*
 * Builds the ordered list of recall strategies that a search runs, chosen by the request's index
 * and by context.searchType. provideStrategies sends each index to its own builder. Each builder
 * adds its index-specific strategies first, then calls applySearchType, which appends chunk,
 * synonym, custom-rule, vector and keyword strategies depending on the search type, the index, the
 * chunk config and whether text embedding is available. Only once the list is complete does each
 * builder stamp every strategy with its list position as type and a class-dependent priority, so
 * appends must come before that loop. The small query builders serialize
 * SubstringMatchRecallStrategy parameters to JSON with GsonHelper.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.LocaleUtils
import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.CalendarLikeRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.ChunkRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.ConditionRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.CustomRuleRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.FileLikeRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.PreciseVectorRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.SettingsLikeRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.SubstringMatchRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.SynonymContentLikeRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.TermPrefixMatchDefaultRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy

/**
 * Holds no instance state, so every call builds a fresh list from the SearchContext it is given.
 */
open class AISearchRecallStrategyFactory : RecallStrategyProvider {
    companion object {
        /**
         * Log tag for the debug timing line and for the report written when vector recall is
         * skipped.
         */
        private const val TAG = "AISearchRecallStrategyFactory"
        /**
         * Ability name passed to AIEnvHelper when checking text embedding; vector strategies are
         * added only when that check reports the ability as available.
         */
        private const val ABILITY_TEXT_EMBEDDING = "ai_text_embedding"
    }

    override fun provideStrategies(context: SearchContext?): List<BaseRecallStrategy> {
        val index = context!!.syntaxRequest.index
        return when (index) {
            "com.oneplus.note#note", "com.coloros.note#note" -> buildNoteStrategies(context)
            "com.oneplus.note#todo", "com.coloros.note#todo", "calendarTodo" -> buildTodoStrategies(context)
            "calendar" -> buildCalendarStrategies(context)
            "settings" -> buildSettingsStrategies(context)
            "file" -> buildFileStrategies(context)
            "com.oplus.aimemory#donate_AIMemory" -> buildAIMemoryRecallStrategies(context)
            "com.oplus.aimemory#billsDonate_Bills" -> buildBillsStrategies(context)
            "gallery" -> buildGalleryStrategies(context)
            "com.coloros.filemanager#third_app_file" -> buildThirdAppFileStrategies(context)
            else -> throw IllegalRequestArgumentException("index name:$index not support", 5)
        }
    }

    /**
     * FileLikeRecallStrategy is initialised and added first, so it always gets type 0. Example
     * with searchType "keyword": the list becomes [FileLike, keyword, Condition], with types 0, 1
     * and 2 and priorities 65536, 256 and 1, because "file" is in the condition set of
     * addKeywordStrategy.
     */
    private fun buildFileStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        val filenameStrategy = FileLikeRecallStrategy()
        filenameStrategy.init()
        recallStrategyList.add(filenameStrategy)
        applySearchType(context, recallStrategyList)
        // Type and priority are set after applySearchType so that the appended strategies are
        // numbered too. Within the when, the first matching is-branch wins.
        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is FileLikeRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                is ConditionRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 1)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
            }
        }
        return recallStrategyList
    }


    /**
     * Reads keyword with !!, so a note request without a keyword throws. Under "ai" or "mix", note
     * indexes also gain chunk, synonym and custom-rule strategies, placed before any vector and
     * keyword strategies.
     */
    private fun buildNoteStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        val query = context.syntaxRequest.keyword!!
        val substringMatchQuery = buildTitleTextQuery(query)
        recallStrategyList.add(SubstringMatchRecallStrategy(substringMatchQuery))
        applySearchType(context, recallStrategyList)
        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is SubstringMatchRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                is ConditionRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 1)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
            }
        }
        return recallStrategyList
    }

    /**
     * There is no seed strategy, and every branch assigns 65536, so all gallery strategies share
     * one priority and differ only in type, which is their position. Under "rawSQL" the returned
     * list is empty.
     */
    private fun buildGalleryStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()

        applySearchType(context, recallStrategyList)
        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is VectorRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                is ChunkRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
            }
        }
        return recallStrategyList
    }

    /**
     * The name and source_name strategies become types 0 and 1 with priority 65536. This index is
     * in none of applySearchType's lists and not in the condition set, so "ai" or "mix" adds only
     * vector strategies, when configured, plus the keyword strategy, all at priority 256.
     */
    private fun buildThirdAppFileStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        val query = context.syntaxRequest.keyword!!
        val nameQueries = buildNameQueries(query)
        nameQueries.forEach { queryStr ->
            recallStrategyList.add(SubstringMatchRecallStrategy(queryStr))
        }

        applySearchType(context, recallStrategyList)
        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is SubstringMatchRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
            }
        }
        return recallStrategyList
    }

    /**
     * SettingsLikeRecallStrategy is added without init() and takes its preprocessed query from the
     * keyword strategy built by applySearchType.
     */
    private fun buildSettingsStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        val filenameStrategy = SettingsLikeRecallStrategy()
        recallStrategyList.add(filenameStrategy)
        // The result is null only for "rawSQL", and then setPreProcessedQuery is skipped. Under
        // "ai" or "mix" the keyword strategy is built without parsing, so the value passed on is
        // null.
        val defaultRecallStrategy = applySearchType(context, recallStrategyList)
        if (defaultRecallStrategy != null) {
            filenameStrategy.setPreProcessedQuery(defaultRecallStrategy.preProcessedQuery)
        }

        // Priorities differ here from the other builders. The keyword strategy, including the
        // TermPrefixMatch variant, gets 256. Everything else, vector strategies included, gets 1.
        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is SettingsLikeRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                is DefaultRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 1)
            }
        }
        return recallStrategyList
    }

    private fun buildAIMemoryRecallStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        val query = context.syntaxRequest.keyword!!

        // The seed matches the keyword as a substring of titleSummary or dataText.
        val substringMatchQuery = buildTitleSummaryQuery(query)
        recallStrategyList.add(SubstringMatchRecallStrategy(substringMatchQuery))


        applySearchType(context, recallStrategyList)

        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is SubstringMatchRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                is ConditionRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 1)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
            }
        }
        // When mixRequest carries search strategies, the list built above, already typed, is not
        // returned; a new list is built and returned instead. Stages recorded by applySearchType
        // still remain in the context.
        if (context.mixRequest != null && !context.mixRequest.searchStrategies.isNullOrEmpty()) {
            val mixSearchList = mutableListOf<BaseRecallStrategy>()
            context.mixRequest.searchStrategies?.forEach { searchItem ->
                val searchType = searchItem.searchStrategy
                // Items are matched by the simple class name of the strategy. Names other than the
                // two handled here add nothing.
                if (searchType == SubstringMatchRecallStrategy::class.java.simpleName) {
                    val queryStrategyParam = SubstringMatchRecallStrategy.ParamEntity()
                    // Unlike the seed queries, this uses AND across the requested fields with
                    // TOTAL_HIT. The keyword comes from mixRequest.query, not from
                    // syntaxRequest.keyword.
                    queryStrategyParam.fieldRelation = SubstringMatchRecallStrategy.ParamEntity.FieldRelation.AND
                    queryStrategyParam.matchPattern = SubstringMatchRecallStrategy.ParamEntity.MatchPattern.TOTAL_HIT
                    queryStrategyParam.setKeyword(context.mixRequest.query)
                    queryStrategyParam.fieldNames = searchItem.searchField
                    val substringStrategy = SubstringMatchRecallStrategy(GsonHelper.toJson(queryStrategyParam))
                    mixSearchList.add(substringStrategy)

                } else if (searchType == VectorRecallStrategy::class.java.simpleName) {
                    // One parameter object is serialized twice, and each toJson captures the limit
                    // set just before it. The flag-true strategy therefore gets 0.75 and the
                    // flag-false one gets 0.88. Moving either limit assignment after its toJson
                    // would give both strategies the same threshold.
                    val queryStrategyParam = VectorParamEntity()
                    queryStrategyParam.fieldNames = searchItem.searchField.toMutableList()
                    val vectorStrategy = VectorRecallStrategyFactory()
                    queryStrategyParam.limit = 0.75f
                    val recallThreshod = GsonHelper.toJson(queryStrategyParam)
                    val recallStrategy = vectorStrategy.createStrategyWithFlag(context, recallThreshod, true)
                    val rankVectorStrategy = VectorRecallStrategyFactory()
                    queryStrategyParam.limit = 0.88f
                    val rankThreshod = GsonHelper.toJson(queryStrategyParam)
                    val rankStrategy = rankVectorStrategy.createStrategyWithFlag(context, rankThreshod, false)
                    // Either factory call may return null, and null results are simply left out.
                    if (recallStrategy != null) {
                        mixSearchList.add(recallStrategy)
                    }
                    if (rankStrategy != null) {
                        mixSearchList.add(rankStrategy)
                    }

                }
            }
            // The tail is always a chunk strategy, a non-doc-level vector strategy and the keyword
            // strategy; a ConditionRecallStrategy follows because this index is in the condition
            // set. Example with items [Substring, Vector] and both factory calls non-null: seven
            // strategies with types 0–6 and priorities 65536, 256, 256, 256, 256, 256, 1.
            addChunkStrategy(mixSearchList)
            mixSearchList.add(VectorRecallStrategy(false))
            addKeywordStrategy(context, mixSearchList)

            mixSearchList.forEachIndexed { index, baseRecallStrategy ->
                when (baseRecallStrategy) {
                    is SubstringMatchRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                    is ConditionRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 1)
                    else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
                }
            }
            return mixSearchList
        }

        return recallStrategyList
    }

    /**
     * There is no seed strategy, and every strategy gets 256 whatever its class. "keyword" yields
     * only the keyword strategy, because bills is not in the condition set. "rawSQL" yields an
     * empty list.
     */
    private fun buildBillsStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        applySearchType(context, recallStrategyList)
        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
        }
        return recallStrategyList
    }

    private fun buildTodoStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()
        val query = context.syntaxRequest.keyword!!
        val substringMatchQuery = buildContentQuery(query)
        recallStrategyList.add(SubstringMatchRecallStrategy(substringMatchQuery))


        applySearchType(context, recallStrategyList)

        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is SubstringMatchRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                is ConditionRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 1)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
            }
        }
        return recallStrategyList
    }

    /**
     * Returns substring-match JSON that hits when the keyword occurs in either titleSummary or
     * dataText (OR relation); used for the AI memory seed.
     */
    fun buildTitleSummaryQuery(keyword: String): String {
        val queryStrategyParam = SubstringMatchRecallStrategy.ParamEntity()
        queryStrategyParam.fieldNames = mutableListOf("titleSummary", "dataText")
        queryStrategyParam.fieldRelation = SubstringMatchRecallStrategy.ParamEntity.FieldRelation.OR
        queryStrategyParam.matchPattern = SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING
        queryStrategyParam.setKeyword(keyword)
        return GsonHelper.toJson(queryStrategyParam)
    }

    /**
     * Same shape as buildTitleSummaryQuery but over title and text; used for the note seed.
     */
    fun buildTitleTextQuery(keyword: String): String {
        val queryStrategyParam = SubstringMatchRecallStrategy.ParamEntity()
        queryStrategyParam.fieldNames = mutableListOf("title", "text")
        queryStrategyParam.fieldRelation = SubstringMatchRecallStrategy.ParamEntity.FieldRelation.OR
        queryStrategyParam.matchPattern = SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING
        queryStrategyParam.setKeyword(keyword)
        return GsonHelper.toJson(queryStrategyParam)
    }

    /**
     * Builds two separate single-field AND queries rather than one OR query. Only the second also
     * calls setSourceType(4). They are returned as name first, then source_name, and that order
     * becomes their strategy types.
     */
    private fun buildNameQueries(query: String): List<String> {
        val nameQuery = SubstringMatchRecallStrategy.ParamEntity().apply {
            fieldNames = mutableListOf("name")
            fieldRelation = SubstringMatchRecallStrategy.ParamEntity.FieldRelation.AND
            matchPattern = SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING
            setKeyword(query)
        }
        val sourceNameQuery = SubstringMatchRecallStrategy.ParamEntity().apply {
            fieldNames = mutableListOf("source_name")
            fieldRelation = SubstringMatchRecallStrategy.ParamEntity.FieldRelation.AND
            matchPattern = SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING
            setKeyword(query)
            setSourceType(4)
        }
        return listOf(
            GsonHelper.toJson(nameQuery),
            GsonHelper.toJson(sourceNameQuery)
        )
    }

    private fun buildCalendarStrategies(context: SearchContext): List<BaseRecallStrategy> {
        val recallStrategyList = mutableListOf<BaseRecallStrategy>()

        val filenameStrategy = CalendarLikeRecallStrategy()
        filenameStrategy.init()
        recallStrategyList.add(filenameStrategy)

        applySearchType(context, recallStrategyList)

        recallStrategyList.forEachIndexed { index, baseRecallStrategy ->
            when (baseRecallStrategy) {
                is CalendarLikeRecallStrategy -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 65536)
                else -> setTypeAndPriority(baseRecallStrategy, index.toShort(), 256)
            }
        }
        return recallStrategyList
    }

    private fun buildContentQuery(query: String): String {
        val queryStrategyParam = SubstringMatchRecallStrategy.ParamEntity()
        queryStrategyParam.fieldNames = mutableListOf("content")
        queryStrategyParam.fieldRelation = SubstringMatchRecallStrategy.ParamEntity.FieldRelation.OR
        queryStrategyParam.matchPattern = SubstringMatchRecallStrategy.ParamEntity.MatchPattern.SUBSTRING
        queryStrategyParam.setKeyword(query)
        return GsonHelper.toJson(queryStrategyParam)
    }

    /**
     * 根据SearchType指定召回策略类型
     */
    private fun applySearchType(context: SearchContext, recallStrategyList: MutableList<BaseRecallStrategy>): DefaultRecallStrategy? {
        // Returns the keyword strategy for "keyword", "ai" and "mix", and null for "rawSQL", which
        // adds no strategy. Any other type throws code 4.
        var keywordRecallStrategy: DefaultRecallStrategy? = null

        val searchType = context.searchType
        when (searchType) {
            "keyword" -> {
                keywordRecallStrategy = addKeywordStrategy(context, recallStrategyList)
            }

            "rawSQL" -> {
                // 跳过解析
                context.recordStage("parse-raw-sql-query")
            }

            "ai", "mix" -> {
                // 构建CUSTOM_RULE策略
                val index = context.syntaxRequest.index
                // Three membership lists decide what is added, in this order: chunk, synonym,
                // custom rule, then vectors and keyword, and that order fixes the types. Example:
                // "calendar" under "ai" gets chunk and custom rule but no synonym; "settings" and
                // the third-app file index get none of the three.
                if (listOf(
                        "file",
                        "com.coloros.note#note",
                        "com.oneplus.note#note",
                        "com.coloros.note#todo",
                        "com.oneplus.note#todo",
                        "calendarTodo",
                        "calendar",
                        "gallery",// 智能相册使用chunk召回
                        "com.oplus.aimemory#donate_AIMemory",
                        "com.oplus.aimemory#billsDonate_Bills"
                    ).contains(index)
                ) {
                    addChunkStrategy(recallStrategyList)
                }
                if (listOf(
                        "com.coloros.note#note",
                        "com.oneplus.note#note",
                        "com.coloros.note#todo",
                        "com.oneplus.note#todo",
                        "calendarTodo",
                        "gallery",
                        "com.oplus.aimemory#donate_AIMemory",
                        ).contains(index)
                ) {
                    addSynonymStrategy(context, recallStrategyList)
                }

                if (listOf(
                        "calendar",
                        "file",
                        "com.oplus.aimemory#billsDonate_Bills",
                        "calendarTodo",
                        "com.coloros.note#todo",
                        "gallery",
                        "com.oplus.aimemory#donate_AIMemory",
                        "com.coloros.note#note",
                        "com.oneplus.note#note",
                    ).contains(index)
                ) {
                    addCustomRuleStrategy(recallStrategyList)
                }
                // The start time is used only for the debug log line below.
                val startEmbeddingTs = System.currentTimeMillis()
                // May return null. The available == true test below then fails, so vector recall
                // is skipped.
                val embeddingPluganData =
                    AIEnvHelper.getDetectDataOrNull(200L, ABILITY_TEXT_EMBEDDING)
                if (DmpLog.isApkInDebug()) {
                    DmpLog.debug(
                        TAG,
                        "get embedding state embedding data ${embeddingPluganData} cost: ${System.currentTimeMillis() - startEmbeddingTs}ms"
                    )
                }
                // Vector strategies need both a ChunkConfig for the index and an available
                // embedding ability. Otherwise a report is logged and only the keyword strategy
                // follows.
                if (ConfigManager.getInstance().getChunkconfig(index) != null && embeddingPluganData?.available == true) {
                    // hasDocLevelChunkConfig decides whether the doc-level vector strategy is
                    // added as well.
                    addVectorStrategies(context, recallStrategyList, hasDocLevelChunkConfig(index!!))
                } else {
                    DmpLog.report(TAG, "index $index not has ChunkConfig or Embedding plugin not support.")
                }
                // The keyword strategy is appended last, after any vector strategies, so it takes
                // the highest type except for a trailing condition strategy.
                keywordRecallStrategy = addKeywordStrategy(context, recallStrategyList)
            }

            else -> {
                throw IllegalRequestArgumentException("search type:$searchType not allowed.", 4)
            }
        }
        return keywordRecallStrategy
    }

    /**
     * Public helper that appends one argument-less CustomRuleRecallStrategy.
     */
    fun addCustomRuleStrategy(recallStrategyList: MutableList<BaseRecallStrategy>) {
        recallStrategyList.add(CustomRuleRecallStrategy())
    }


    /**
     * 构建关键词召回策略
     */
    private fun addKeywordStrategy(context: SearchContext, recallStrategyList: MutableList<BaseRecallStrategy>): DefaultRecallStrategy {
        val indexName = context.syntaxRequest.index
        // The query is parsed only for "keyword" or "sniffing". Under "ai" or "mix" the strategy
        // receives null terms, expression, description and preprocessed query.
        val query = if (context.searchType == "keyword" || context.searchType == "sniffing")
            AISearchQueryParser.parseQuery(context) else null
        // The language code comes from the index name and is compared with "hi" ignoring case.
        // Both branches produce a DefaultRecallStrategy, so callers and is-DefaultRecallStrategy
        // checks treat them alike.
        val keywordRecallStrategy = if ("hi".equals(
                LocaleUtils.getLanguageCode(indexName),
                true
            )
        ) {
            val termPrefixMatchDefaultRecallStrategy = TermPrefixMatchDefaultRecallStrategy(query?.terms, query?.expression)
            termPrefixMatchDefaultRecallStrategy.strategyDescription = query?.desc
            termPrefixMatchDefaultRecallStrategy.preProcessedQuery = query?.preProcessedQuery
            termPrefixMatchDefaultRecallStrategy
        } else {
            val defaultRecallStrategy = DefaultRecallStrategy(query?.terms, query?.expression)
            defaultRecallStrategy.strategyDescription = query?.desc
            defaultRecallStrategy.preProcessedQuery = query?.preProcessedQuery
            defaultRecallStrategy
        }
        recallStrategyList.add(keywordRecallStrategy)
        // The note entries come from ConfigManager, so only the names it returns gain a condition
        // strategy. The repeated "calendarTodo" has no effect in a set. AI memory is included;
        // bills, gallery and settings are not.
        if (indexName in setOf(
                "file",
                ConfigManager.getNoteResource(),
                "calendar",

                "calendarTodo",
                ConfigManager.getNoteTodoResource(),
                "calendarTodo",
                "com.oplus.aimemory#donate_AIMemory"
            )
        ) {
            // Placed directly after the keyword strategy, so it takes the next type.
            recallStrategyList.add(ConditionRecallStrategy(indexName!!, null, null))
        }
        // Recorded on every call, so the AI memory mix path can record this stage twice.
        context.recordStage("parse-keyword-by-da")
        return keywordRecallStrategy
    }

    /**
     * Public; adds one synonym content strategy keyed by the request's index name.
     */
    fun addSynonymStrategy(searchContext: SearchContext, recallStrategyList: MutableList<BaseRecallStrategy>) {
        val indexName = searchContext.syntaxRequest.index
        val synonymContentLikeStrategy = SynonymContentLikeRecallStrategy(indexName)
        recallStrategyList.add(synonymContentLikeStrategy)
    }


    /**
     * The bills index uses PreciseVectorRecallStrategy and all others use VectorRecallStrategy.
     * The doc-level (true) instance, when present, comes before the (false) one. Example: gallery
     * with a doc-level field gets [Vector(true), Vector(false)].
     */
    private fun addVectorStrategies(context: SearchContext, recallStrategyList: MutableList<BaseRecallStrategy>, hasDocLevelChunk: Boolean) {
        if (context.syntaxRequest.index == "com.oplus.aimemory#billsDonate_Bills") {
            if(hasDocLevelChunk) {
                recallStrategyList.add(PreciseVectorRecallStrategy(true))
            }
            recallStrategyList.add(PreciseVectorRecallStrategy(false))
        } else {
            if (hasDocLevelChunk) {
                recallStrategyList.add(VectorRecallStrategy(true))
            }
            recallStrategyList.add(VectorRecallStrategy(false))
        }
    }

    private fun addChunkStrategy(recallStrategyList: MutableList<BaseRecallStrategy>) {
        recallStrategyList.add(ChunkRecallStrategy())
    }


    /**
     * Mutates the strategy in place. Callers pass the strategy's list position as type.
     */
    fun setTypeAndPriority(strategy: BaseRecallStrategy, type: Short, priority: Int) {
        strategy.type = type
        strategy.priority = priority
    }

    /**
     * Returns true at the first vectorOnConfigs entry with docLevel set; the return inside forEach
     * exits the whole function. A missing config, a null list or no doc-level entry gives false.
     */
    private fun hasDocLevelChunkConfig(index: String): Boolean {
        val chunkConfig: ChunkConfig? = ConfigManager.getInstance().getChunkconfig(index)
        if (chunkConfig == null) return false
        chunkConfig.vectorOnConfigs?.forEach { fieldConfig ->
            if (fieldConfig.docLevel) {
                return true
            }
        }
        return false
    }
}
