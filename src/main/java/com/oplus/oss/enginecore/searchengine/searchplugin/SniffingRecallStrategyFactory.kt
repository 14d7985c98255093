/*
 * Chooses recall strategies for sniffing searches by search type and index name. For type
 * "sniffing", each supported index gets a list holding one DefaultRecallStrategy, built from the
 * AI query parser's output and given a type and priority. For "sniffing_condition", each supported
 * index gets a single ConditionRecallStrategy. Unsupported indexes throw, while other search types
 * or a null context yield an empty list.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.ConditionRecallStrategy
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy
import com.search.queryparser.Query

class SniffingRecallStrategyFactory : AISearchRecallStrategyFactory() {
    override fun provideStrategies(searchContext: SearchContext?): List<BaseRecallStrategy> {
        // A null context yields an empty list rather than an error.
        if (searchContext == null) return ArrayList()

        val searchRequest = searchContext.syntaxRequest
        val searchType = searchContext.searchType
        // Both note index names share one builder; an unknown index raises error code 5.
        if (searchType == "sniffing") return when (searchRequest.index) {
            "com.oneplus.note#note" -> buildNoteStrategies(searchContext)
            "com.coloros.note#note" -> buildNoteStrategies(searchContext)
            "gallery" -> buildGalleryStrategies(searchContext)
            "calendar" -> buildCalendarStrategies(searchContext)
            "file" -> buildFileStrategies(searchContext)
            "com.oplus.aimemory#donate_AIMemory" -> buildAIMemoryRecallStrategies(searchContext)

            else -> throw IllegalRequestArgumentException(
                "index name:${searchRequest.index} not support", 5
            )
        }

        // The same six index names are accepted here, and every one maps to the condition
        // strategy.
        if (searchType == "sniffing_condition") return when (searchRequest.index) {
            "com.oneplus.note#note" -> buildConditionStrategies(searchContext)
            "com.coloros.note#note" -> buildConditionStrategies(searchContext)
            "gallery" -> buildConditionStrategies(searchContext)
            "calendar" -> buildConditionStrategies(searchContext)
            "file" -> buildConditionStrategies(searchContext)
            "com.oplus.aimemory#donate_AIMemory" -> buildConditionStrategies(searchContext)

            else -> throw IllegalRequestArgumentException(
                "index name:${searchRequest.index} not support", 5
            )
        }

        // Any other search type produces no strategies.
        return ArrayList()
    }

    /**
     * Guards the default-strategy path by throwing error code 4 unless the type is "sniffing".
     * That always holds when the call comes through provideStrategies.
     */
    fun applySearchType(
        searchContext: SearchContext, strategies: MutableList<BaseRecallStrategy>
    ): DefaultRecallStrategy {
        val searchType = searchContext.searchType
        if (searchType != "sniffing") {
            throw IllegalRequestArgumentException(
                "search type:$searchType not allowed.", 4
            )
        }
        return createDefaultStrategy(searchContext, strategies)
    }

    fun buildAIMemoryRecallStrategies(searchContext: SearchContext): List<BaseRecallStrategy> {
        val strategies = ArrayList<BaseRecallStrategy>()
        applySearchType(searchContext, strategies)
        // The list holds just the strategy added by applySearchType, so its index, 0, becomes the
        // priority passed to setTypeAndPriority.
        strategies.forEachIndexed { priority, strategy ->
            if (strategy is DefaultRecallStrategy) {
                setTypeAndPriority(strategy, priority.toShort(), 65536)
            }
        }
        return strategies
    }

    fun buildCalendarStrategies(searchContext: SearchContext): List<BaseRecallStrategy> {
        val strategies = ArrayList<BaseRecallStrategy>()
        applySearchType(searchContext, strategies)
        strategies.forEachIndexed { priority, strategy ->
            if (strategy is DefaultRecallStrategy) {
                setTypeAndPriority(strategy, priority.toShort(), 65536)
            }
        }
        return strategies
    }

    fun buildFileStrategies(searchContext: SearchContext): List<BaseRecallStrategy> {
        val strategies = ArrayList<BaseRecallStrategy>()
        applySearchType(searchContext, strategies)
        strategies.forEachIndexed { priority, strategy ->
            if (strategy is DefaultRecallStrategy) {
                setTypeAndPriority(strategy, priority.toShort(), 65536)
            }
        }
        return strategies
    }

    fun buildGalleryStrategies(searchContext: SearchContext): List<BaseRecallStrategy> {
        val strategies = ArrayList<BaseRecallStrategy>()
        applySearchType(searchContext, strategies)
        // Unlike the other builders there is no type check, but the only entry is the
        // DefaultRecallStrategy added above.
        strategies.forEachIndexed { priority, strategy ->
            setTypeAndPriority(strategy, priority.toShort(), 65536)
        }
        return strategies
    }

    fun buildNoteStrategies(searchContext: SearchContext): List<BaseRecallStrategy> {
        val strategies = ArrayList<BaseRecallStrategy>()
        val searchRequest = searchContext.syntaxRequest
        val keyword = searchRequest.keyword
        // Same flow as the other builders: one default strategy at priority 0.
        applySearchType(searchContext, strategies)
        strategies.forEachIndexed { priority, strategy ->
            if (strategy is DefaultRecallStrategy) {
                setTypeAndPriority(strategy, priority.toShort(), 65536)
            }
        }
        return strategies
    }

    fun createDefaultStrategy(
        searchContext: SearchContext, strategies: MutableList<BaseRecallStrategy>
    ): DefaultRecallStrategy {
        var query: Query? = null
        // If parsing fails the strategy is still built, with null terms, expression, description,
        // pre-processed query and search strategy.
        query = AISearchQueryParser.parseQuery(searchContext)
        val defaultStrategy = DefaultRecallStrategy(query?.terms, query?.expression)
        defaultStrategy.setStrategyDescription(query?.desc)
        defaultStrategy.setPreProcessedQuery(query?.preProcessedQuery)
        defaultStrategy.setSearchStrategy(query?.searchStrategy)
        strategies.add(defaultStrategy)
        // The stage is recorded only after the strategy has been added to the caller's list.
        searchContext.recordStage("parse-keyword-by-da")
        return defaultStrategy
    }

    fun buildConditionStrategies(searchContext: SearchContext): List<BaseRecallStrategy> {
        val searchRequest = searchContext.syntaxRequest
        // The non-null assertion holds on the provideStrategies path, because the index there has
        // already matched one of six literal names.
        val index = searchRequest.index!!
        return mutableListOf(
            ConditionRecallStrategy(
                index, null, null
            )
        )
    }
}
