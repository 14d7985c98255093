/*
 * Leaf of an AND merge tree whose postings are fetched by name from the database.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * Typed to ResultCursor, unlike the ChunkRecord-typed OR leaf.
 */
class AndLeafNode(
    termIndex: Int,
    left: MergeTreeNode<ResultCursor>?,
    right: MergeTreeNode<ResultCursor>?,
    parent: MergeTreeNode<ResultCursor>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : StorageLeafNode(
    termIndex,
    left,
    right,
    parent,
    searchContext,
    strategy
) {

    override fun loadPostings() {
        // Fills result from DatabaseManager's getRecordByName, keyed by index id, term and field
        // id.
        result = DatabaseManager.getInstance().getRecordByName(
            indexId,
            term,
            fieldId
        )
    }

}
