/*
 * Merges a required left list with an optional right list. Every document of the left child is
 * appended to the result; the right child only contributes its term mask and a joint score when
 * its cursor sits on the same document id. mergeNodes drives the left cursor one document at a
 * time, catches the right cursor up to it, and hands both ids to mergeDocumentPair.
 * mergeDocumentPair fills the reused resultDoc and the two TermIdPostings fields created at the
 * start of that call.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.TermIdPostings;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;

/**
 * Keeps every document of the left list; the right list only adds its terms and
 * score where it holds the same document.
 */
public class AndShouldMergeTreeNode extends AbstractMergeTreeNode<ChunkRecord> {
    public MergeDoc resultDoc;
    public TermIdPostings scorer1;
    public TermIdPostings scorer2;

    public AndShouldMergeTreeNode(MergeTreeNode<ChunkRecord> left, MergeTreeNode<ChunkRecord> right,
                           MergeTreeNode<ChunkRecord> parent, SearchContext requestContext,
                           AbstractInvRecallStrategy strategy)
    {
        super(left, right, parent, requestContext, strategy);
    }

    @Override
    public String getOperatorSymbol() {
        return "&?";
    }

    @Override
    public boolean isStored() {
        return (this.result instanceof RawInvList);
    }

    /**
     * The result keeps every left document, so the left child's length sizes the merged list.
     */
    @Override
    public int length() {
        return this.getLeft().length();
    }

    public final void mergeDocumentPair(MergedInvList mergedInvList, ChunkRecord left,
                               ChunkRecord right, int leftDocId, int rightDocId) {
        // Both readers are decoded even when the right cursor sits on a different document; only
        // the id comparison below decides whether the right side's data is used.
        IndexReader leftReader = left.decodeCurrent();
        IndexReader rightReader = right.decodeCurrent();

        resultDoc.setDocId(leftDocId);
        byte[] leftBytes = this.getLeft().getEncodedBytes();
        byte[] rightBytes = null;
        int leftIndex = 0, rightIndex = 0;
        if (null == leftBytes) {
            leftBytes = ((MergedInvList) left).getFieldMasks();
            leftIndex = ((MergeDoc) leftReader).getIndex();
        }
        // When the ids differ, rightBytes stays null and rightIndex stays 0, and those are the
        // values that the second postings view and mergeAppend receive.
        if (leftDocId == rightDocId) {
            rightBytes = this.getRight().getEncodedBytes();
            if (null == rightBytes) {
                rightBytes = ((MergedInvList) right).getFieldMasks();
                rightIndex = ((MergeDoc) rightReader).getIndex();
            }
        }

        if (this.hasPayloadLoader()) {
            long payload = this.payloadLoader.getPayload(leftReader);
            resultDoc.setPayload(payload);
        }
        // The payload above comes from the left reader only, as every appended document is a left
        // document.
        if (this.hasScorer()) {
            scorer1.setTermRange(leftBytes, leftIndex, this.getBitWidth());
            scorer1.setDelegate(leftReader);
            scorer2.setTermRange(rightBytes, rightIndex, this.getBitWidth());
            scorer2.setDelegate(rightReader);
            double score = 0;
            // A left-only document is scored from the left postings alone; a document present on
            // both sides is scored from both.
            if (leftDocId != rightDocId) {
                score = this.scorer.scoreSingleDoc(scorer1);
            } else {
                score = this.scorer.scoreDuringMerge(scorer1, scorer2);
            }
            resultDoc.setScore(score);
        }
        mergedInvList.mergeAppend(resultDoc, leftBytes, leftIndex, rightBytes, rightIndex);
    }

    @Override
    public ChunkRecord mergeNodes(ChunkRecord leftChunk, ChunkRecord rightChunk) {
        ChunkRecord result = null;
        // With no left list there is nothing to keep, so the result is null. A missing right list
        // leaves the left chunk itself as this node's result, returned as is.
        if (null == leftChunk) {
            return null;
        } else if (null == rightChunk) {
            this.result = leftChunk;
            return leftChunk;
        }
        leftChunk.moveToFirst();
        rightChunk.moveToFirst();

        long start = System.currentTimeMillis();
        MergedInvList mergedInvList = new MergedInvList(this.length(), this.getBitWidth(),
                this.hasScorer(), this.hasPayloadLoader());
        resultDoc = new MergeDoc();
        scorer1 = new TermIdPostings();
        scorer2 = new TermIdPostings();
        int docId1 = leftChunk.currentDocId();
        int docId2 = rightChunk.currentDocId();

        /**
         * {@link Integer#MAX_VALUE} 作为倒排列表的末尾标志
         */
        while (Integer.MAX_VALUE != docId1) {
            // The right cursor is moved only when it is not already on the left id. When skipTo
            // returns -1, the current right id is read back, and if it is still below the left id,
            // the right cursor steps once.
            if (docId1 == docId2) {
                // do nothing
            } else {
                docId2 = rightChunk.skipTo(docId1);
                if (-1 == docId2) {
                    docId2 = rightChunk.currentDocId();
                    if (docId2 < docId1) {
                        docId2 = rightChunk.nextDocId();
                    }
                }
            }
            // Every left document is appended here, whatever the right cursor found. Example: left
            // 2,5 and right 5. If the right cursor stays on 5 while the left is on 2, doc 2 is
            // appended with a left-only score. On the next pass, 5 matches 5 and gets a joint
            // score.
            this.mergeDocumentPair(mergedInvList, leftChunk, rightChunk, docId1, docId2);
            docId1 = leftChunk.nextDocId();
        }

        long finish = System.currentTimeMillis();
        DmpLog.info("AndShouldMergeTreeNode", "and should merge end, left[term:" + DmpLog.sanitize(leftChunk.getLabel())
                + " field:" + leftChunk.getField() + "],right[term:" + DmpLog.sanitize(rightChunk.getLabel())
                + " field:" + rightChunk.getField() + "],result length[" + mergedInvList.getLength() + "]"
                + ",cost[" + (finish - start) + "]");
        // If the walk appended no documents, the result is null instead of an empty list.
        if (mergedInvList.getLength() > 0) {
            result = mergedInvList;
        }
        this.result = result;
        return result;
    }
}
