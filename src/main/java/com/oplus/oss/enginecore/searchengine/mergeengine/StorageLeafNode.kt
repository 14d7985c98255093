/*
 * Leaf of the merge tree that reads one term's postings from storage. loadPostings fetches the
 * record for this node's index, term and field into result, and merge simply returns that result.
 * So loadPostings has to run before merge for the leaf to yield postings.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.ChunkRawInvList

open class StorageLeafNode(
    termIndex: Int,
    left: MergeTreeNode<ResultCursor>?,
    right: MergeTreeNode<ResultCursor>?,
    parent: MergeTreeNode<ResultCursor>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : TermNode<ResultCursor>(termIndex, left, right, parent, searchContext, strategy) {

    override fun isStored(): Boolean {
        return result is ChunkRawInvList
    }

    override fun loadPostings() {
        result = DatabaseManager.getInstance().getRecordByKey(indexId, term, fieldId)
    }

    override fun merge(): ResultCursor? {
        return result
    }

}
