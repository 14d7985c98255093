/*
 * Stores merged results in a fixed-capacity, array-backed posting list: parallel arrays of doc
 * ids, optional scores and payloads, and a field-mask row of rowBytes bytes per entry. Merge nodes
 * fill it in ascending doc id order with append or mergeAppend, then read it through the cursor
 * methods; skipTo's binary search depends on that order. decodeCurrent fills the one shared
 * MergeDoc, so a reader it returns is overwritten by the next decode.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

public class MergedInvList implements ChunkRecord
{
    public int[] docIds;
    public byte[] fieldMasks;
    public double[] scores;
    public long[] payloads;
    public int rowBytes; //pad length for each masker

    public int size = 0;
    /**
     * -1 means before the first entry; currentDocId reports -1 until moveToFirst or moveToNext
     * moves it.
     */
    public int cursor = -1;

    public final MergeDoc doc;

    /**
     * Capacity is fixed at invListSize, and appending beyond it throws. The scores and payloads
     * arrays stay null unless requested, and every reader checks for null. fieldMasks starts
     * zero-filled, so mergeAppend's OR begins from an empty row.
     */
    public MergedInvList(int invListSize, int rowBytes, boolean isScoreNeeded, boolean isPayloadNeeded)
    {
        this.docIds = new int[invListSize];
        this.rowBytes = rowBytes;
        this.fieldMasks = new byte[invListSize * rowBytes];
        this.doc = new MergeDoc();
        if (isScoreNeeded) {
            this.scores = new double[invListSize];
        }
        if (isPayloadNeeded) {
            this.payloads = new long[invListSize];
        }
    }

    @Override
    public short getField() {
        return 0;
    }

    @Override
    public int getLength() {
        return this.size;
    }

    @Override
    public String getTerm() {
        return null;
    }

    @Override
    public int currentDocId()
    {
        // -1 means not started or empty, and Integer.MAX_VALUE means past the end; merge loops use
        // MAX_VALUE as their exhausted sentinel.
        if (cursor < 0 || size == 0) {
            return -1;
        }
        else if (cursor >= size) {
            return Integer.MAX_VALUE;
        }
        else {
            return docIds[cursor];
        }
    }

    @Override
    public int skipTo(int docId)
    {
        // binary search from the current cursor for the first doc id not below docId
        int start = Math.max(cursor, 0);
        int end = size - 1;

        while(start <= end) {
            int mid = (end - start) / 2 + start;
            int docid = docIds[mid];
            if (docid > docId) {
                end = mid -1;
            }
            else if (docid < docId) {
                start = mid + 1;
            }
            else {
                cursor = mid;
                return docid;
            }
        }

        // After the loop, start is the first position whose doc id exceeds docId.
        if (start < size)
        {
            int docid = docIds[start];
            if (docid >= docId) {
                cursor = start;
                return docid;
            }
        }
        // Exhausted: the cursor is parked at size so currentDocId reports Integer.MAX_VALUE, but
        // this method itself returns -1.
        cursor = size;
        return -1;
    }

    @Override
    public int nextDocId()
    {
        if (size == 0) {
            return -1;
        }

        // moveToNext increments first, so from cursor -1 this lands on the first entry; past the
        // end it returns Integer.MAX_VALUE.
        if (!moveToNext()) {
            return Integer.MAX_VALUE;
        }
        return currentDocId();
    }

    @Override
    public IndexReader decodeCurrent()
    {
        // Returns null whenever the cursor is outside 0..size-1.
        if (cursor < size && size != 0 && cursor >= 0) {
            doc.setDocId(docIds[cursor]);
            // The row index lets OrMergeTreeNode find this entry's row in fieldMasks.
            doc.setIndex(cursor);
            if (scores != null) {
                doc.setScore(scores[cursor]);
            }
            else {
                doc.setScore(0.0);
            }
            if (payloads != null) {
                doc.setPayload(payloads[cursor]);
            }
            else {
                doc.setPayload(0);
            }
            return doc;
        }
        return null;
    }

    @Override
    public boolean moveToFirst()
    {
        if (size == 0) {
            return false;
        }
        cursor = 0;
        return true;
    }

    @Override
    public boolean moveToNext()
    {
        // Repeated calls keep pushing the cursor beyond size; currentDocId still reports
        // Integer.MAX_VALUE because it checks cursor >= size.
        return ++cursor < size;
    }

    @Override
    public ResultList toResultList(RootMergeTree rootMergeTree) {
        return (ResultList.createFromRaw(size, docIds, fieldMasks, rowBytes))
                                            .withScores(scores).withPayloads(payloads);


    }

    public void append(MergeDoc mergeDoc)
    {
        // The doc id is read through getSegmentCount, which MergeDoc maps to its docId field. The
        // field mask row is left zero here.
        docIds[size] = mergeDoc.getSegmentCount();
        if (scores != null) {
            scores[size] = mergeDoc.getRatio();
        }
        if (payloads != null) {
            payloads[size] = mergeDoc.getPayload();
        }
        size++;
    }
    /**
     * ORs row leftRowIndex of leftIndex and row rightRowIndex of rightIndex into the new entry's
     * row, and a null side adds nothing. Example: with rowBytes 2 and size 3, bytes 6 and 7
     * receive leftIndex[2*leftRowIndex] and leftIndex[2*leftRowIndex+1].
     */
    public void mergeAppend(MergeDoc mergeDoc, byte[] leftIndex, int leftRowIndex, byte[] rightIndex, int rightRowIndex)
    {
        docIds[this.size] = mergeDoc.getSegmentCount();
        for (int i = 0; i < rowBytes; i++) {
            if (leftIndex != null) {
                fieldMasks[this.size *rowBytes + i] |= leftIndex[leftRowIndex * rowBytes + i];
            }
            if (rightIndex != null) {
                fieldMasks[this.size * rowBytes + i] |= rightIndex[rightRowIndex * rowBytes + i];
            }
        }
        if (scores != null) {
            scores[size] = mergeDoc.getRatio();
        }
        if (payloads != null) {
            payloads[size] = mergeDoc.getPayload();
        }
        size++;
    }

    public byte[] getFieldMasks() {
        return fieldMasks;
    }

    /**
     * Replaces the whole mask array; MultiwayAndMergeNode installs one row per result here after
     * intersecting.
     */
    public void setFieldMasks( byte[] fieldsHitsIndex) {
        this.fieldMasks = fieldsHitsIndex;
    }
}
