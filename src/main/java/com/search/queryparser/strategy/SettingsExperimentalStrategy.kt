/*
 * Builds settings search queries according to a custom strategy id. Ids 201 and 203 pre-process
 * and analyze the keyword, then build an expression with one of two experimental builders chosen
 * by the experiment id. Id 202 reuses the parent strategy, and the parent handles all other ids.
 * Both builders clone each analyzed term once per target field and collect the clones in one term
 * list. Their expressions refer to terms by position in that list, so each offset passed to
 * OrAnalyzer must equal the list length when that group is added.
 */
package com.search.queryparser.strategy

import com.search.queryparser.Query
import com.search.queryparser.RelationAnalyzer.IntersectionRelationAnalyzer
import com.search.queryparser.RelationAnalyzer.UnionRelationAnalyzer
import com.search.queryparser.base.PreProcessedQuery
import com.search.queryparser.base.SyntaxRequest
import com.search.queryparser.fieldAnalyzer.OrAnalyzer
import com.search.queryparser.init.ResourceManager
import com.search.queryparser.textparser.TermList
import com.search.queryparser.utils.GsonUtils
import com.search.queryparser.utils.PresetRequestUtils
import com.search.queryparser.utils.QpLog
import com.search.queryparser.utils.TextUtils

/**
 * customStrategyId picks the tab behaviour in doStrategy and getDescription; experimentalId picks
 * the expression builder on the comprehensive path.
 */
class SettingsExperimentalStrategy(private val customStrategyId: Int, experimentalId: Int) :
    SettingsCustomStrategy(customStrategyId) {
    companion object {
        private const val TAG = "SettingsExperimentalStrategy"
        private const val COMPREHENSIVE_TAB_ID = 201
        private const val LOCAL_TAB_ID = 202
        private const val PATTERN_EXPERIMENTAL_ID = 203
        private const val EXPERIMENT_1 = 1
        private const val EXPERIMENT_2 = 2
        private const val MAX_TERMS_NUM_FOR_TITLE = 3
    }

    /**
     * The second argument is true only for ids above 202, so among the ids this class handles only
     * 203 gets it.
     */
    private val mProcessor: IQueryPreProcessor =
        DefaultQueryPreProcessor("settings",
            customStrategyId > LOCAL_TAB_ID
        )
    private val mExperimentId = experimentalId
    /**
     * Returns an empty Query when no analyzer utility is available. On a pattern hit, the matched
     * text replaces the keyword for every later step. Empty terms are removed before the stop-word
     * check so they cannot affect it.
     */
    private fun doComprehensiveTabStrategy(syntaxRequest: SyntaxRequest?): Query {
        QpLog.d(TAG, "doComprehensiveTabStrategy syntaxRequest:${GsonUtils.toJson(syntaxRequest)}")
        val daUtil = ResourceManager.getInstance().daUtil ?: return Query()
        var queryStr = syntaxRequest!!.keyword
        val preProcessedQuery: PreProcessedQuery = mProcessor.handleQuery(queryStr)
        if (preProcessedQuery.isHitPatternMatch) {
            queryStr = preProcessedQuery.patternMatchedQuery
        }
        val result = daUtil.analyze(queryStr, "COMMAND_SETTING_QUERY")
        QpLog.d(TAG, "doComprehensiveTabStrategy result:${GsonUtils.toJson(result)}")
        result.terms.removeIf { TextUtils.isEmpty(it.term) }
        // A query made only of stop words skips term lists and searches the whole text across the
        // title fields.
        if (StrategyUtils.isAllInnerStopWords(result)) {
            return StrategyUtils.getFullQuerySearchExpr(queryStr, '|', TITLE_FIELDS)
        }
        val termLists = extractTermLists(result)
        if (termLists.isNotEmpty()) {
            // The loop only checks that at least one list has terms; the first such list triggers
            // a build from all lists, not from itself alone.
            for (termList in termLists) {
                if (termList.terms.isNotEmpty()) {
                    val query = when (mExperimentId) {
                        EXPERIMENT_1 -> { //title匹配和description匹配拆分
                            doExperiment1(termLists)
                        }
                        EXPERIMENT_2 -> { //与title字段合并
                            doExperiment2(termLists)
                        }
                        else -> {
                            // Experiment ids other than 1 and 2 fall back to the parent strategy,
                            // which still gets the pre-processed query attached.
                            super.doStrategy(syntaxRequest)
                        }
                    }
                    query.preProcessedQuery = preProcessedQuery
                    return query
                }
            }
        }
        // Reached only when no list has terms; the weights follow TITLE_FIELDS order and can be
        // null for fields missing from FIELD_BOOST_MAP.
        val weights = TITLE_FIELDS.map {
            FIELD_BOOST_MAP[it]
        }
        return StrategyUtils.getFullQuerySearchExpr(queryStr, '|', TITLE_FIELDS, weights).apply {
            desc = description
        }
    }

    /**
     * title与description字段拆分，每个片段内title字段间or操作，片段间and操作；片段数超过上限时再与description表达式取并集
     */
    private fun doExperiment1(termLists: List<TermList>): Query {
        // Holds every clone in insertion order, and its length before each group is that group's
        // OrAnalyzer offset. With T title fields, a first group of 2 terms takes indices 0 to 2T-1
        // and the next group starts at 2T.
        val queryIndexTermList = TermList()
        //由每个片段的title的or表达式组成
        val titleExpressions = ArrayList<String>(termLists.size)
        for (termList in termLists) {
            val dupTerms: MutableList<TermList.TermInfo> = ArrayList()
            for (originTerm in termList.terms) {
                for (field in TITLE_FIELDS) {
                    val dupTerm = originTerm.clone()
                    dupTerm.field = field
                    val boost = FIELD_BOOST_MAP[field]
                    dupTerm.boost = boost ?: DEFAULT_SEARCH_FIELD_BOOST
                    dupTerms.add(dupTerm)
                }
            }
            val expression = OrAnalyzer().analyse(dupTerms, queryIndexTermList.length())
            queryIndexTermList.addTermsNotClone(dupTerms)
            titleExpressions.add(expression)
        }
        var finalExpression = IntersectionRelationAnalyzer().analyse(titleExpressions)
        // With 4 or more lists, the AND of the title groups is unioned with an AND of description
        // groups whose indices start after all title clones.
        if (termLists.size > MAX_TERMS_NUM_FOR_TITLE) {
            val descriptionExpressions = ArrayList<String>(2).also {
                it.add(finalExpression)
            }
            //使用description生成的表达式
            val (mergedTermList, mergedExpr) = getDescriptionExpression(
                termLists,
                queryIndexTermList.length())
            descriptionExpressions.add(mergedExpr)
            queryIndexTermList.addTermsNotClone(mergedTermList.terms)
            finalExpression = UnionRelationAnalyzer().analyse(descriptionExpressions)
        }
        return Query().also {
            it.expression = finalExpression.toString()
            it.terms = queryIndexTermList.queryTermInfos
            it.desc = description
        }
    }

    /**
     * 与title字段拼接，根据字段权重生成用于query的索引qti
     */
    private fun doExperiment2(termLists: List<TermList>): Query {
        val queryIndexTermList = TermList()
        val originTerms: MutableList<TermList.TermInfo> = ArrayList()
        for (termList in termLists) {
            originTerms.addAll(termList.terms)
        }
        val fields: MutableList<String> = TITLE_FIELDS.toMutableList()
        // The description field is added only past 3 lists, so 4 lists with T title fields give
        // T+1 clones per term.
        if (termLists.size > MAX_TERMS_NUM_FOR_TITLE) {
            fields.add(CONTENT_DESCRIPTION_SEARCH_FIELD)
        }
        for (originTerm in originTerms) {
            for (field in fields) {
                val dupTerm = originTerm.clone()
                dupTerm.field = field
                val boost = FIELD_BOOST_MAP[field]
                dupTerm.boost = boost ?: DEFAULT_SEARCH_FIELD_BOOST
                queryIndexTermList.addTerm(dupTerm)
            }
        }
        return Query().also {
            it.terms = queryIndexTermList.queryTermInfos
            // All clones form a single OR group at offset 0, which matches the fresh term list
            // built above.
            it.expression = OrAnalyzer().analyse(queryIndexTermList.terms, 0)
            it.desc = description
            it.scoreFormula = PresetRequestUtils.SETTINGS_FORMULA
        }
    }

    /**
     * Returns the parent strategy's query with only its description replaced.
     */
    private fun doLocalTabStrategy(syntaxRequest: SyntaxRequest?): Query {
        return super.doStrategy(syntaxRequest).also {
            it.desc = description
        }
    }

    /**
     * 使用description生成term及对应的expression
     */
    private fun getDescriptionExpression(
        termLists: List<TermList>,
        offset: Int,
    ): Pair<TermList, String> {
        val descriptionIndexTerms = TermList()
        val andExpression: MutableList<String> = ArrayList()
        for (termList in termLists) {
            val fieldTerms: MutableList<TermList.TermInfo> = ArrayList()
            val originTerms = termList.terms
            for (term in originTerms) {
                val fieldTerm = term.clone()
                val field = CONTENT_DESCRIPTION_SEARCH_FIELD
                fieldTerm.field = field
                val boost = FIELD_BOOST_MAP[field]
                fieldTerm.boost = boost ?: DEFAULT_SEARCH_FIELD_BOOST
                fieldTerms.add(fieldTerm)
            }
            // Adding the caller's offset puts these indices after the title clones: after 12 title
            // clones, the first description term is index 12.
            val expression = OrAnalyzer().analyse(fieldTerms, descriptionIndexTerms.length() +
                    offset)
            andExpression.add(expression)
            descriptionIndexTerms.addTermsNotClone(fieldTerms)
        }
        val finalExpression = IntersectionRelationAnalyzer().analyse(andExpression)
        return Pair(descriptionIndexTerms, finalExpression)
    }

    override fun doStrategy(syntaxRequest: SyntaxRequest?): Query {
        return when (customStrategyId) {
            // Ids 201 and 203 share this path and differ only in the pre-processor flag set at
            // construction.
            COMPREHENSIVE_TAB_ID, PATTERN_EXPERIMENTAL_ID -> {
                doComprehensiveTabStrategy(syntaxRequest)
            }
            LOCAL_TAB_ID -> {
                doLocalTabStrategy(syntaxRequest)
            }
            else -> {
                super.doStrategy(syntaxRequest)
            }
        }
    }

    override fun getDescription(): CustomStrategyDescription {
        return when (customStrategyId) {
            // Only these three ids report the experiment id in their description.
            COMPREHENSIVE_TAB_ID, LOCAL_TAB_ID, PATTERN_EXPERIMENTAL_ID -> {
                CustomStrategyDescription(customStrategyId, mExperimentId)
            }
            else -> {
                super.getDescription()
            }
        }
    }
}
