/*
 * Intersects two child postings lists. mergeNodes walks both cursors in step, and for each
 * document id present on both sides, mergeDocument appends one entry to a new MergedInvList. That
 * entry carries the terms hit on each side, an optional payload and an optional merge score. The
 * shared mergeDoc and the two TermIdPostings fields are recreated at the start of every mergeNodes
 * call and refilled per document, so mergeDocument only works when called from inside that loop.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.TermIdPostings;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;

public class AndMergeTreeNode extends AndMergeNode<ChunkRecord> {
    public MergeDoc mergeDoc;
    public TermIdPostings scorer1;
    public TermIdPostings scorer2;

    public AndMergeTreeNode(MergeTreeNode<ChunkRecord> left, MergeTreeNode<ChunkRecord> right,
                     MergeTreeNode<ChunkRecord> parent, SearchContext requestContext,
                     AbstractInvRecallStrategy strategy)
    {
        super(left, right, parent, requestContext, strategy);
    }

    /**
     * Only raw lists read from storage count as stored; a MergedInvList from a lower merge does
     * not, so this node's getEncodedBytes then yields null.
     */
    @Override
    public boolean isStored() {
        return (this.result instanceof RawInvList);
    }

    public final void mergeDocument(MergedInvList mergedInvList, ChunkRecord left, ChunkRecord right, int docId) {
        IndexReader leftReader = left.decodeCurrent();
        IndexReader rightReader = right.decodeCurrent();

        mergeDoc.setDocId(docId);
        byte[] leftBytes = this.getLeft().getEncodedBytes();
        byte[] rightBytes = this.getRight().getEncodedBytes();
        int leftIndex = 0, rightIndex = 0;
        // A null mask means the child's result is a merged list. In that case the per-document
        // field masks come from the list, and this document's slot index comes from its decoded
        // MergeDoc. A stored child instead uses its precomputed term mask with index 0.
        if (null == leftBytes) {
            leftBytes = ((MergedInvList) left).getFieldMasks();
            leftIndex = ((MergeDoc) leftReader).getIndex();
        }
        if (null == rightBytes) {
            rightBytes = ((MergedInvList) right).getFieldMasks();
            rightIndex = ((MergeDoc) rightReader).getIndex();
        }

        // The payload is read from the left document only.
        if (this.hasPayloadLoader()) {
            long payload = this.payloadLoader.getPayload(leftReader);
            mergeDoc.setPayload(payload);
        }
        // Each postings view gets its side's mask, its slot index and the shared bit width, and it
        // wraps that side's reader before both views go to scoreDuringMerge.
        if (this.hasScorer()) {
            scorer1.setTermRange(leftBytes, leftIndex, this.getBitWidth());
            scorer1.setDelegate(leftReader);
            scorer2.setTermRange(rightBytes, rightIndex, this.getBitWidth());
            scorer2.setDelegate(rightReader);
            double score = this.scorer.scoreDuringMerge(scorer1, scorer2);
            mergeDoc.setScore(score);
        }

        mergedInvList.mergeAppend(mergeDoc, leftBytes, leftIndex, rightBytes, rightIndex);
    }

    @Override
    public ChunkRecord mergeNodes(ChunkRecord leftChunk, ChunkRecord rightChunk) {
        ChunkRecord result = null;
        // If either side is missing, no document can match both, so the AND yields null.
        if (leftChunk == null || rightChunk == null) {
            DmpLog.info("AndMergeTreeNode", "and merge left or right list is null");
            return null;
        }
        // Both cursors are rewound so that each list is read from its start.
        leftChunk.moveToFirst();
        rightChunk.moveToFirst();

        long start = System.currentTimeMillis();
        MergedInvList mergedInvList = new MergedInvList(this.length(), this.getBitWidth(),
                this.hasScorer(), this.hasPayloadLoader());
        mergeDoc = new MergeDoc();
        scorer1 = new TermIdPostings();
        scorer2 = new TermIdPostings();
        int docId1 = leftChunk.currentDocId();
        int docId2 = rightChunk.currentDocId();

        /**
         * {@link Integer#MAX_VALUE} 作为倒排列表的末尾标志
         */
        while (Integer.MAX_VALUE != docId1 && Integer.MAX_VALUE != docId2) {
            // Leapfrog step: the lower cursor jumps toward the higher id, and if it does not land
            // on it, the other cursor steps once and the loop compares again. Example: left 3,7,9
            // and right 5,7. If the left skip to 5 lands on 7, the right steps to 7. The next pass
            // merges 7, then both cursors advance and the right reaches its end marker.
            if (docId1 < docId2) {
                docId1 = leftChunk.skipTo(docId2);

                // A -1 from skipTo stops the intersection, and no further documents are merged.
                if (-1 == docId1) {
                    break;
                }
                if (docId1 != docId2) {
                    docId2 = rightChunk.nextDocId();
                    continue;
                }
            } else if (docId1 > docId2) {
                docId2 = rightChunk.skipTo(docId1);
                if (-1 == docId2) {
                    break;
                }
                if (docId2 != docId1) {
                    docId1 = leftChunk.nextDocId();
                    continue;
                }
            }
            // The same MergeDoc instance is refilled for every matching document and passed to
            // mergeAppend.
            mergeDocument(mergedInvList, leftChunk, rightChunk, docId1);
            docId1 = leftChunk.nextDocId();
            docId2 = rightChunk.nextDocId();
        }

        long finish = System.currentTimeMillis();
        DmpLog.info("AndMergeTreeNode", "and merge end, left[term:" + DmpLog.sanitize(leftChunk.getLabel())
                + " field:" + leftChunk.getField() + "],right[term:" + DmpLog.sanitize(rightChunk.getLabel())
                + " field:" + rightChunk.getField() + "],result length[" + mergedInvList.getLength() + "]"
                + ",cost[" + (finish - start) + "]");
        // An empty intersection is stored and returned as null rather than as an empty list.
        if (mergedInvList.getLength() > 0) {
            result = mergedInvList;
        }
        this.result = result;
        return result;
    }
}
