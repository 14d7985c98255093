/*
 * Unions two child posting lists into one MergedInvList in ascending doc id order. mergeNodes
 * walks both lists with a two-pointer loop and calls mergeDocument once per distinct doc id.
 * mergeDocument ORs in the mask rows of whichever sides hold the doc and optionally attaches a
 * payload and score. tempDoc and the two TermIdPostings are created afresh per mergeNodes call and
 * reused for each document; if one side is null, the other is returned unchanged.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.TermIdPostings;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;

public class OrMergeTreeNode extends OrMergeNode<ChunkRecord>
{
    public MergeDoc tempDoc;
    public TermIdPostings leftScorer;
    public TermIdPostings rightScorer;


    public OrMergeTreeNode(MergeTreeNode<ChunkRecord> left, MergeTreeNode<ChunkRecord> right,
                        MergeTreeNode<ChunkRecord> parent, SearchContext context,
                        AbstractInvRecallStrategy strategy) {
        super(left, right, parent, context, strategy);
    }

    @Override
    public boolean isStored() {
        // True only when result is a RawInvList taken as is, not a list this node built.
        if (result instanceof RawInvList) {
            return true;
        }
        return false;
    }


    /**
     * Precondition: current equals leftDocID, rightDocID, or both. A side's mask comes from the
     * child's getEncodedBytes at row 0 when that is non-null; otherwise it comes from the child's
     * MergedInvList masks at the row given by MergeDoc's index, and the casts require that list
     * type.
     */
    public final void mergeDocument(MergedInvList output, ChunkRecord leftNode, ChunkRecord rightNode, int current, int leftDocID, int rightDocID)
    {
        IndexReader leftDoc = leftNode.decodeCurrent();
        IndexReader rightDoc = rightNode.decodeCurrent();

        byte[] leftIndex = null;
        int leftRowIndex = 0;
        byte[] rightIndex = null;
        int rightRowIndex = 0;
        IndexReader docOffset = null;

        tempDoc.setDocId(current);

        if (current == leftDocID) {
            leftIndex = this.getLeft().getEncodedBytes();
            if (leftIndex == null) {
                leftIndex = ((MergedInvList) leftNode).getFieldMasks();
                leftRowIndex = ((MergeDoc) leftDoc).getIndex();
            }
            docOffset = leftDoc;
        }
        if (current == rightDocID) {
            rightIndex = this.getRight().getEncodedBytes();
            if (rightIndex == null) {
                rightIndex = ((MergedInvList) rightNode).getFieldMasks();
                rightRowIndex = ((MergeDoc) rightDoc).getIndex();
            }
            // When both sides hold the doc, the payload is read from the right side because it is
            // assigned last.
            docOffset = rightDoc;
        }
        if (hasPayloadLoader()) {
            long payload = payloadLoader.getPayload(docOffset);
            tempDoc.setPayload(payload);
        }

        if (hasScorer()) {
            // A side lacking the doc passes a null mask and row 0, but its delegate is still that
            // side's decoded current entry.
            leftScorer.setTermRange(leftIndex, leftRowIndex, this.getBitWidth());
            leftScorer.setDelegate(leftDoc);

            rightScorer.setTermRange(rightIndex, rightRowIndex, this.getBitWidth());
            rightScorer.setDelegate(rightDoc);

            double score = 0;
            // Equal ids mean the doc is in both lists; otherwise only the side whose id equals
            // current holds it.
            if (leftDocID == rightDocID) { //exact match
                score = scorer.scoreDuringMerge(leftScorer, rightScorer);
            }
            else if (current == leftDocID) { //left Only and should have score
                score = scorer.scoreSingleDoc(leftScorer );
            }
            else { //right Only and with score
                score = scorer.scoreSingleDoc(rightScorer);
            }
            tempDoc.setScore(score);
        }
        output.mergeAppend(tempDoc, leftIndex, leftRowIndex, rightIndex, rightRowIndex);
    }

    @Override
    public ChunkRecord mergeNodes(ChunkRecord left, ChunkRecord right)
    {
        if (left == null) {
            result = right;
            DmpLog.debug("OrMergeTreeNode", "left is null");
            return result;
        }
        else if (right == null) {
            result = left;
            DmpLog.debug("OrMergeTreeNode", "right is null");
            return result;
        }

        long begin = System.currentTimeMillis();
        // Both lists are rewound so currentDocId gives their first entries.
        left.moveToFirst();
        right.moveToFirst();
        MergedInvList results = new MergedInvList(this.length(), this.getBitWidth(), this.hasScorer(), this.hasPayloadLoader());
        tempDoc = new MergeDoc();

        leftScorer = new TermIdPostings();
        rightScorer = new TermIdPostings();

        int leftDocID = left.currentDocId();
        int rightDocID = right.currentDocId();

        // Example: left [2,5] and right [5,8] give current 2 (left only), then 5 (both, so both
        // advance), then 8 (right only); then both report Integer.MAX_VALUE and the loop ends, so
        // each doc is appended exactly once.
        while (Integer.MAX_VALUE != leftDocID || Integer.MAX_VALUE != rightDocID) {
            // An exhausted side reports Integer.MAX_VALUE, so min picks the other side.
            int current = Math.min(leftDocID, rightDocID);
            ChunkRecord leftNode = left;
            ChunkRecord rightNode = right;

            mergeDocument(results, leftNode, rightNode, current, leftDocID, rightDocID);

            if (current == leftDocID) {
                leftDocID = left.nextDocId();
            }
            if (current == rightDocID) {
                rightDocID = right.nextDocId();
            }
        }

        long end = System.currentTimeMillis();
        DmpLog.info("OrMergeTreeNode", "or merge end, left[term:" + DmpLog.sanitize(left.getTerm()) +
                " field:" + left.getField() + "],right[term:" + DmpLog.sanitize(right.getTerm()) + " field:" +
                right.getField() + "],result length[" + results.getLength() + "],cost[" + (end -begin) + "]");
        // An empty union is reported as null rather than an empty list.
        result = (results.getLength() > 0) ? results : null;
        return result;
    }
}
