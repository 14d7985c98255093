/*
 * Leaf of an OR merge tree holding ChunkRecord postings for one query term.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.ChunkRecord
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class OrLeafNode(
    termIndex: Int,
    left: MergeTreeNode<ChunkRecord>?,
    right: MergeTreeNode<ChunkRecord>?,
    parent: MergeTreeNode<ChunkRecord>?,
    searchContext: SearchContext?,
    strategy: AbstractInvRecallStrategy?
) : TermLeafNode(
    termIndex,
    left,
    right,
    parent,
    searchContext,
    strategy
) {

    override fun loadPostings() {
        // Fills result from DatabaseManager's getFieldRecord, keyed by index id, term and field
        // id, whereas the AND leaf uses getRecordByName.
        result = DatabaseManager.getInstance().getFieldRecord(
            indexId,
            term,
            fieldId
        )
    }

}
