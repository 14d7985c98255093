/*
 * Holds one merged document's doc id, row index, payload and score, and exposes them through
 * IndexReader by reusing its methods: getSegmentCount returns docId, getRatio returns score, and
 * getFieldOffset returns payload whatever the field. MergedInvList keeps one instance and
 * overwrites it on each decodeCurrent call.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.base.BytesRefCursor;
import com.oplus.oss.enginecore.base.IndexReader;

public class MergeDoc implements IndexReader
{
    public int docId;
    public int index;
    public long payload;
    public double score;

    @Override
    public double getRatio() {
        return this.score;
    }

    @Override
    public int getDocCount() {
        return 0;
    }

    /**
     * Returns the doc id, not a segment count; append and mergeAppend read doc ids back through
     * this method.
     */
    @Override
    public int getSegmentCount() {
        return this.docId;
    }

    @Override
    public long getFieldOffset(short fieldId) {
        return this.payload;
    }

    @Override
    public BytesRefCursor getCursor(int fieldId) {
        throw new UnsupportedOperationException("Unsupported");
    }

    public int getIndex() {
        return index;
    }

    public long getPayload() {
        return this.payload;
    }

    public void setDocId(int docId)
    {
        this.docId = docId;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setPayload(long payload)
    {
        this.payload = payload;
    }

    public void setScore(double score)
    {
        this.score = score;
    }
}
