/*
 * Acts as the merge-tree leaf for one term: loadPostings fetches the term's posting list from the
 * DatabaseManager singleton by index id, term and field id and stores it in result. merge does no
 * work and only returns what result holds, so postings must be loaded before it. isStored is true
 * only when that list is a RawInvList.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;

public class TermLeafNode extends TermNode<ChunkRecord>
{
    public TermLeafNode(int index, MergeTreeNode<ChunkRecord> left, MergeTreeNode<ChunkRecord> right,
                        MergeTreeNode<ChunkRecord> parent,
                        SearchContext context,
                        AbstractInvRecallStrategy strategy)
    {
        super(index, left, right, parent, context, strategy);
    }

    @Override
    public void loadPostings() {
        result = DatabaseManager.getInstance().getChunkRecord(getIndexId(), getTerm(), getFieldId());
    }

    @Override
    public ChunkRecord merge() {
        return result;
    }

    @Override
    public boolean isStored() {
        if (result instanceof RawInvList) {
            return true;
        }
        return false;
    }
}
