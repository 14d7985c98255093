/*
 * Sorts a query into AIMemory, summary, precise or default so the factory can pick a processor.
 * The AIMemory index returns at once. Otherwise each configured rule whose regex matches adds its
 * score to a summary or precise total, and the higher total wins if it reaches the minimum.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext

class QueryClassifier {
    /**
     * The rule list is fetched once, when the classifier is built, not per query.
     */
    private var matchRules = ConfigManager.getInstance().ruleConfig.getChunkProcessRule().ruleList

    fun classifyQuery(searchContext: SearchContext): QueryType {
        val indexName = searchContext.syntaxRequest.index
        val query = searchContext.syntaxRequest.keyword
        val queryScore = mutableMapOf<QueryType, Int>()

        if (indexName == "com.oplus.aimemory#donate_AIMemory") {
            return QueryType.AIMEMORY_QA
        }

        // Rule type 1 scores a summary query, type 2 a precise one
        for (rule in matchRules) {
            val matchPattern = Regex(rule.regex)
            // matches requires the whole keyword to fit the pattern, not just a substring of it.
            if (matchPattern.matches(query!!)) {
                val ty = when (rule.type) {
                    1 -> QueryType.SUMMARY_QA
                    2 -> QueryType.PRECISE_QA
                    else -> continue
                }
                queryScore[ty] = (queryScore[ty] ?: 0) + rule.score
            }
        }

        // A total of -1 marks a type that no rule matched; it can never reach MIN_SCORE.
        val summaryScore = queryScore[QueryType.SUMMARY_QA] ?: -1
        val preciseScore = queryScore[QueryType.PRECISE_QA] ?: -1

        DmpLog.debugMaybeMasked(TAG, "query classifier: $query, summary score $summaryScore, precise score $preciseScore", false)
        // Ties go to summary, and the winner must reach 10. Summary 10 against precise 10 gives
        // SUMMARY_QA, 5 against 12 gives PRECISE_QA, and 8 against 8 gives DEFAULT_QA.
        return when {
            summaryScore >= preciseScore && summaryScore >= MIN_SCORE -> QueryType.SUMMARY_QA
            preciseScore > summaryScore && preciseScore >= MIN_SCORE -> QueryType.PRECISE_QA
            else -> QueryType.DEFAULT_QA
        }
    }

    companion object {
        private const val TAG = "QueryClassifier"
        private const val MIN_SCORE = 10
    }
}
