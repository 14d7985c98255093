/*
 * Recalls settings-like documents for a keyword. Unless the pre-processed query marks it
 * blacklisted, the strategy picks the query text, lets SearchSettingsUtil fill a list of
 * FieldStore records, sorts them, and turns them into a ResultList of doc ids and rank scores. The
 * pre-processed query sits in the companion object, so setPreProcessedQuery must run before
 * recall, and its value is shared by every instance. It is consulted only when the search context
 * is in syntax state; otherwise the request keyword is used and recall always goes ahead.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.search.queryparser.base.PreProcessedQuery

class SettingsLikeRecallStrategy : BaseRecallStrategy() {
    override fun recall(searchContext: SearchContext): ResultList {
        if (!needRecall(searchContext)) {
            DmpLog.info(TAG, "do not need recall,return empty result list")
            return ResultList.createEmptyResultList()
        }
        val allDocInfo: MutableList<FieldStore> = ArrayList()
        val query = resolveQueryText(searchContext)
        DmpLog.debugMaybeMasked(TAG, "keyword = [" + query + "]", false)

        // get Setting result
        collectSettingsResults(searchContext, query, allDocInfo)
        // sort by doc id
        allDocInfo.sortWith(ScoreComparator())
        // build return value
        val resultCount = allDocInfo.size
        val docIds = IntArray(resultCount)
        val score = DoubleArray(resultCount)
        val payloadIDArray = LongArray(resultCount)
        var count = 0
        // The rank field's store id comes from the index config of this request and is narrowed to
        // Short to key getFieldValue.
        val rankKey =
            ConfigManager.getInstance().getIndexConfig(searchContext.syntaxRequest.indexID)
                .getStoreFieldId("rank")
                .toShort()
        for (docIF in allDocInfo) {
            // The doc id is read from size() of the FieldStore, the same value the comparator
            // sorts on, so docIds come out in ascending order.
            docIds[count] = docIF.size()
            val tmpScore = docIF.getFieldValue(rankKey)
            // The cast throws ClassCastException if the rank field holds anything other than a
            // Double, and this aborts the whole recall.
            score[count] = tmpScore as Double
            count++
        }
        return ResultList
            .createFromRaw(resultCount, docIds)
            .withScores(score)
            .withPayloads(payloadIDArray)
    }

    /**
     * Writes the shared companion field, not per-instance state, so the last call from any
     * instance wins.
     */
    fun setPreProcessedQuery(preProcessedQuery: PreProcessedQuery?) {
        Companion.preProcessedQuery = preProcessedQuery
    }

    class ScoreComparator : Comparator<FieldStore> {
        override fun compare(o1: FieldStore, o2: FieldStore): Int {
            // Orders ascending by size(), which is the value later stored as each doc id.
            return compareValues (o1.size(), o2.size())
        }
    }


    private fun resolveQueryText(searchContext: SearchContext): String {
        // Outside syntax state the raw keyword is used even if a pre-processed query was set.
        if (!searchContext.isSyntaxState) {
            return searchContext.syntaxRequest.keyword
        }
        // A pattern-matched query takes priority over the original query text. With no
        // pre-processed query, the request keyword is the fallback.
        val localPreProcessedQuery: PreProcessedQuery = preProcessedQuery ?: return searchContext.syntaxRequest.keyword
        if (localPreProcessedQuery.isHitPatternMatch) {
            return localPreProcessedQuery.patternMatchedQuery
        }
        return localPreProcessedQuery.originalQuery
    }

    private fun needRecall(searchContext: SearchContext): Boolean {
        if (!searchContext.isSyntaxState) return true

        // A missing pre-processed query never blocks recall; only a blacklist hit does.
        val localPreProcessedQuery = preProcessedQuery ?: return true
        if (localPreProcessedQuery.isInBlackList) {
            DmpLog.info(TAG, "query hit black list")
            return false
        }
        return true
    }

    private fun collectSettingsResults(
        searchContext: SearchContext,
        query: String,
        allDocInfo: MutableList<FieldStore>
    ) {
        val searchSettingsUtil = SearchSettingsUtil(searchContext)
        searchSettingsUtil.collectResults(query, allDocInfo)
    }

    companion object {
        private const val TAG = "SettingsLikeRecallStrategy"
        /**
         * Set through setPreProcessedQuery and read by every instance.
         */
        var preProcessedQuery: PreProcessedQuery? = null
    }
}
