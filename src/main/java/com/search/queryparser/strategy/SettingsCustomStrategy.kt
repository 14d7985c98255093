/*
 * Turns a settings search keyword into a Query. The keyword is segmented by the NLP utility, stop
 * words are dropped, and each remaining segment, together with its synonyms, becomes a TermList.
 * When the segmenter returns exactly two terms, every list is copied into the three title fields
 * and the per-list clauses are combined by IntersectionRelationAnalyzer. Otherwise all terms are
 * merged, copied into each of the four boosted fields and combined by UnionRelationAnalyzer. A
 * running pos counter advances by each clause's size, so the clauses get consecutive offsets.
 */
package com.search.queryparser.strategy

import android.os.Bundle

import com.search.dalib.NlpResponse
import com.search.queryparser.Query
import com.search.queryparser.RelationAnalyzer.IntersectionRelationAnalyzer
import com.search.queryparser.RelationAnalyzer.UnionRelationAnalyzer
import com.search.queryparser.base.SyntaxRequest
import com.search.queryparser.exception.SegmentException
import com.search.queryparser.fieldAnalyzer.OrAnalyzer
import com.search.queryparser.init.ResourceManager
import com.search.queryparser.textparser.TermList
import com.search.queryparser.utils.DataUtils
import com.search.queryparser.utils.QpLog
import com.search.queryparser.utils.TextUtils

import java.util.StringJoiner

/**
 * customStrategyId is reported in the description attached to the two main strategy results.
 */
open class SettingsCustomStrategy(private val customStrategyId: Int) : ICustomStrategy {
    override fun getDescription(): CustomStrategyDescription {
        return CustomStrategyDescription(customStrategyId, 0)
    }

    override fun doStrategy(index: String?, extras: Bundle?): Query {
        val q = Query()
        // Without a loaded analysis utility, or without extras, an empty Query is returned rather
        // than an error.
        val util = ResourceManager.getInstance().daUtil?: return q
        if (extras == null) {
            return q
        }
        // A null, empty or whitespace-only keyword skips the whole branch below and ends in the
        // SegmentException with code 11.
        val keyword = extras.getString("keyword")
        // 判空
        if (!TextUtils.isEmpty(keyword) && TextUtils.removeSpace(keyword).isNotEmpty()) {
            // Segments the keyword in the settings-query mode; a null response or one without
            // terms raises code 31.
            val nr = util.analyze(keyword, "COMMAND_SETTING_QUERY")
            if (nr == null || DataUtils.isListNullOrEmpty(nr?.terms)) {
                //切词结果为空或切词失败
                QpLog.w(TAG, "segment result is null or empty")
                throw SegmentException("TAG = $TAG;segment result is null!", 31)
            }
            // If every segment is an inner stop word, the raw keyword is searched across the title
            // fields with their FIELD_BOOST_MAP boosts, and no description is set.
            if (StrategyUtils.isAllInnerStopWords(nr)) {
                return StrategyUtils.getFullQuerySearchExpr(keyword, '|', TITLE_FIELDS,
                    TITLE_FIELDS.map { FIELD_BOOST_MAP[it] }
                )
            }
            val termLists = extractTermLists(nr)
            // The loop only checks whether any list has terms. The choice of strategy uses the raw
            // segment count taken before stop words were removed, so three segments with one stop
            // word still take the relaxed path.
            for( l in termLists) {
                if (l.getTerms().isNotEmpty()) {
                    if (nr.terms.size == TERM_NUM_USING_CROSS_FIELD_STRATEGY) {
                        QpLog.i(TAG, "use cross title field strategy")
                        return crossTitleFieldStrategy(termLists).apply { this.desc = getDescription() }
                    } else {
                        QpLog.i(TAG,"use relaxed setting strategy")
                        return relaxedSettingStrategy(termLists).apply { this.desc = getDescription() }
                    }
                }
            }
            // Reached when every list is empty, which gives the same full-keyword title search.
            return StrategyUtils.getFullQuerySearchExpr(keyword, '|', TITLE_FIELDS,
                TITLE_FIELDS.map { FIELD_BOOST_MAP[it] }
            )
        }
        throw SegmentException("TAG = $TAG;keyword after removeSpace is null!", 11)
    }

    override fun doStrategy(syntaxRequest: SyntaxRequest?): Query {
        val extras = Bundle()
        // A null request fails here with a NullPointerException; only the keyword and index are
        // passed on.
        extras.putString("keyword", syntaxRequest!!.keyword)
        return doStrategy(syntaxRequest.index, extras)
    }

    /**
     * Each list is relabelled for each of the three title fields in turn, with that field's boost
     * passed to DataUtils.applyBoost, and cloned after each pass. A word with one synonym
     * therefore yields six terms. applyField mutates the caller's lists, which end on the last
     * title field.
     */
    private fun crossTitleFieldStrategy(termLists: List<TermList>): Query {
        val result = TermList()
        val andClauses = mutableListOf<String>()
        var pos = 0
        val fieldTerms = termLists.map {
            val ret = TermList()
            for (field in TITLE_FIELDS) {
                it.applyField(field)
                val boost = FIELD_BOOST_MAP.get(field) ?: DEFAULT_SEARCH_FIELD_BOOST
                DataUtils.applyBoost(it, boost)
                ret.addTerms(it.getTerms())
            }
            return@map ret.getTerms()
        }
        // Each non-empty field group becomes one OR clause starting at offset pos; for groups of 6
        // and 3 terms the offsets are 0 and 6. Terms are added without cloning because they are
        // already fresh clones.
        fieldTerms.forEach { terms ->
            if (!terms.isNotEmpty()) return@forEach
            andClauses.add(OrAnalyzer().analyse(terms, pos))
            pos += terms.size
            result.addTermsNotClone(terms)
        }
        return Query().apply {
            this.terms = result.queryTermInfos
            this.expression = IntersectionRelationAnalyzer().analyse(andClauses)
        }
    }

    /**
     * Merges every list into one flat list of shared TermInfo instances. For each of the four map
     * entries, it stamps field and boost on them, stores clones and builds an OR clause. With
     * three terms, the clauses start at 0, 3, 6 and 9, and 12 terms are kept.
     */
    private fun relaxedSettingStrategy(termLists: List<TermList>): Query {
        val ret = Query()
        var pos = 0
        val result = TermList()
        // 全部合并作为一个简单Term
        val mergedTerms = mutableListOf<TermList.TermInfo>()
        termLists.forEach { list ->
            mergedTerms.addAll(list.getTerms())
        }

        val andClauses = mutableListOf<String>()
        // 遍历每个field，为全部term设置field和boost
        FIELD_BOOST_MAP.entries.forEach { (field, boost) ->
            mergedTerms.forEach {
                // The clones taken in addTerms keep each field's values, while the originals end
                // with the last entry's field and boost.
                it.field = field
                it.boost = boost
            }
            result.addTerms(mergedTerms)
            andClauses.add(OrAnalyzer().analyse(mergedTerms, pos))
            pos += mergedTerms.size
        }
        ret.expression = UnionRelationAnalyzer().analyse(andClauses)
        ret.terms = result.queryTermInfos
        return ret
    }

    private fun strictSettingStrategy(termLists: List<TermList>): Query {
        val t = Query()
        var pos = 0
        val result = TermList()
        val andClause = mutableListOf<String>()
        FIELD_BOOST_MAP.entries.forEach { (field, boost) ->
            val fieldExpr = StringJoiner("&")
            termLists.forEach {
                if (it.getTerms().isEmpty()) return@forEach
                it.applyField(field)
                DataUtils.applyBoost(it, boost)
                fieldExpr.add(if (it.getTerms().size > 1) "(" + OrAnalyzer().analyse(it.getTerms(), pos) + ")" else OrAnalyzer().analyse(it.getTerms(), pos))
                pos += it.getTerms().size
                result.addTerms(it.getTerms())
            }
            andClause.add(fieldExpr.toString())
        }
        t.expression = UnionRelationAnalyzer().analyse(andClause)
        t.terms = result.queryTermInfos
        return t
    }

    /**
     * Builds one TermList per non-stop-word segment. The segment is added flagged true; each
     * synonym whose oriTerm matches it is flagged false and gets the segment's pos and half its
     * importance, so importance 0.8 gives synonyms 0.4. All terms start in UNKNOWN_SEARCH_FIELD
     * until a strategy assigns real fields.
     */
    fun extractTermLists(nr: NlpResponse) : List<TermList> {
        val allInnerStopWords = StrategyUtils.getAllInnerStopWords(nr)
        val termLists = mutableListOf<TermList>()
        nr.terms.filter { !allInnerStopWords.contains(it.term) }.forEach {
            val segmentList = TermList().apply {
                this.addTerm(it.term, it.pos, UNKNOWN_SEARCH_FIELD, it.importance.toDouble(), true, it.term)
                nr.synTerms.filter { s -> s.oriTerm == it.term }.forEach { s ->
                    this.addTerm(s.term, it.pos, UNKNOWN_SEARCH_FIELD, it.importance * SYN_TO_ORIGIN_WEIGHT, false, it.term)
                }
            }
            // Every term of the list gets the precise match type.
            DataUtils.applyMatchType(segmentList, "precise")
            termLists.add(segmentList)
        }
        return termLists
    }

    companion object {
        val TAG = "SettingCustomStrategy"
        /**
         * Compared with the raw segment count, not with the filtered lists.
         */
        val TERM_NUM_USING_CROSS_FIELD_STRATEGY = 2
        val FIRST_TITLE_SEARCH_FIELD: String = "data_title_normalized_search"
        val SECOND_TITLE_SEARCH_FIELD: String = "breadCrumbs_search"
        val KEYWORD_SEARCH_FIELD: String = "data_keywords_search"
        @JvmStatic
        val CONTENT_DESCRIPTION_SEARCH_FIELD: String = "data_common_search"

        @JvmStatic
        val DEFAULT_SEARCH_FIELD_BOOST: Double = 0.5
        val FIRST_TITLE_SEARCH_FIELD_BOOST: Double = 0.712
        val KEYWORDS_SEARCH_FIELD_BOOST: Double = 0.5
        val SECOND_TITLE_SEARCH_FIELD_BOOST: Double = 0.2
        val CONTENT_DESCRIPTION_SEARCH_FIELD_BOOST: Double = 0.1

        /**
         * Multiplies the original term's importance to weight its synonyms.
         */
        val SYN_TO_ORIGIN_WEIGHT = 0.5

        @JvmStatic
        val UNKNOWN_SEARCH_FIELD = "unknown_field"

        @JvmStatic
        val TITLE_FIELDS = listOf(FIRST_TITLE_SEARCH_FIELD, SECOND_TITLE_SEARCH_FIELD, KEYWORD_SEARCH_FIELD)
        @JvmStatic
        val FIELD_BOOST_MAP = mapOf(Pair(FIRST_TITLE_SEARCH_FIELD, FIRST_TITLE_SEARCH_FIELD_BOOST),
            Pair(SECOND_TITLE_SEARCH_FIELD, SECOND_TITLE_SEARCH_FIELD_BOOST),
            Pair(KEYWORD_SEARCH_FIELD, KEYWORDS_SEARCH_FIELD_BOOST),
            Pair(CONTENT_DESCRIPTION_SEARCH_FIELD, CONTENT_DESCRIPTION_SEARCH_FIELD_BOOST)
        )
    }
}
