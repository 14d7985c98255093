/*
 * Holds the per-query state that a merge run shares: terms, score statistics, payload loader,
 * result root and scorer. Subclasses produce the result.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.searchengine.dataloader.PayloadLoader
import com.oplus.oss.enginecore.searchengine.scorer.Scorer
import com.search.queryparser.textparser.QueryTermInfo

/**
 * merge tree
 */
abstract class MergeTree<T> {
    var queryTerms: List<QueryTermInfo>? = null

    /**
     * Term nodes record posting lengths and IDF into this during construction.
     */
    var scoreState: ScoreState? = null

    /**
     * dataloader
     */
    var dataLoader: PayloadLoader? = null

    /**
     * result set
     */
    var resultSet: MergeTreeNode<*>? = null

    /**
     * score
     */
    var scorer: Scorer? = null

    /**
     * get result
     */
    abstract fun getResult(): T?
}
