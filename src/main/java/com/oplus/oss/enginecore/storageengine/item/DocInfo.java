/*
 * Represents one document's entry in a term's inverted list: its doc ID, term frequency, positions
 * and payload values for consecutive fields starting at baseField, plus an optional sequence where
 * -1 means none. Positions come either as an array or, after reset, as a BytesRefCursor that
 * materializePositions turns into the array once. encode serializes the entry as a varint gap from
 * the previous doc ID, the term frequency, a length-prefixed block of varint positions and one
 * 8-byte value per score field, checking that the payloads line up with those fields. equals and
 * hashCode compare doc ID, frequency, positions and payloads but not the sequence.
 */
package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.BytesRefCursor;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;
import com.oplus.oss.enginecore.storageengine.utils.VarIntCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DocInfo implements IndexReader {
    public long sequence = -1L;
    public int docID;
    public int termFreq;
    public int[] positions;
    public long[] payloads;
    public BytesRefCursor positionIterator;
    /**
     * the payload field which the payloads begin
     */
    public short baseField;

    public DocInfo() {
    }

    /**
     * Uses the doc ID as the sequence too.
     */
    public DocInfo(int docID, int termFreq, int[] pos, long[] payloads, short baseField) {
        this(docID, docID, termFreq, pos, payloads, baseField);
    }

    public DocInfo(int sequence, int docID, int termFreq, int[] pos, long[] payloads, short baseField) {
        this.sequence = sequence;
        this.docID = docID;
        this.termFreq = termFreq;
        // An empty positions array is stored as null.
        this.positions = (null != pos && (0 == pos.length)) ? null : pos;
        this.positionIterator = null;
        this.payloads = payloads;
        this.baseField = baseField;
        short payloadCount = (null == payloads) ? 0 : (short) payloads.length;
        // baseField is -1 exactly when there are no payloads; any other combination throws code
        // 6009.
        if ((-1 == baseField && payloadCount > 0) || (-1 != baseField && 0 == payloadCount)) {
            throw new IndexDataErrorException("base payload field ID:" + this.baseField + "doesn't match payloads", 6009);
        }
    }

    @Override
    public double getRatio() {
        return -1;
    }

    @Override
    public int getDocCount() {
        return termFreq;
    }

    @Override
    public int getSegmentCount() {
        return docID;
    }

    /**
     * Maps a field to its payload by offset from baseField, e.g. baseField 4 and field 6 read
     * payloads[2].
     */
    @Override
    public long getFieldOffset(short field) {
        return payloads[field - baseField];
    }

    /**
     * Needs the cursor set by reset, which materializePositions clears; it sets the cursor's base
     * offset and returns that same cursor.
     */
    @Override
    public BytesRefCursor getCursor(int baseDocId) {
        positionIterator.setBaseOffset(baseDocId);
        return positionIterator;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DocInfo)) {
            return false;
        }
        DocInfo docInfo = (DocInfo) obj;
        // Null and empty payload arrays both count as length 0, so they compare equal.
        short payloadLen = (short) ((null == payloads) ? 0 : payloads.length);
        short payloadLen2 = (short) ((null == docInfo.payloads) ? 0 : docInfo.payloads.length);
        if (docInfo.docID != docID || docInfo.termFreq != termFreq || !positionsEqual(docInfo) || (payloadLen != payloadLen2)) {
            return false;
        }
        for (int ii = 0; ii < payloadLen2; ii++) {
            if (docInfo.payloads[ii] != payloads[ii]) {
                return false;
            }
        }
        return true;
    }

    public int[] getPositions() {
        return positions;
    }

    public void clearSequence() {
        sequence = -1L;
    }

    public boolean hasSequence() {
        return sequence != -1L;
    }

    @Override
    public int hashCode() {
        // Positions are materialized first, so a cursor-backed entry hashes like an array-backed
        // one with the same positions.
        materializePositions();
        return Objects.hash(docID, termFreq, Arrays.hashCode(positions),
                (null == payloads || 0 == payloads.length) ? 0 : Arrays.hashCode(payloads));
    }

    /**
     * Reads one value per block from the cursor until it is exhausted, then drops the cursor so
     * this runs only once; more values than termFreq throws code 6019.
     */
    public final void materializePositions() {
        if (positionIterator != null) {
            List<Integer> l = new ArrayList<>();
            while (!positionIterator.isExhausted()) {
                l.add(positionIterator.getRemaining());
                positionIterator.advanceBlock();
            }
            if (l.size() > termFreq) {
                throw new IndexDataErrorException(String.format("position list size[%d] > term freq[%d]", l.size(), termFreq), 6019);
            }
            positions = l.stream().mapToInt(i->i).toArray();
            positionIterator = null;
        }
    }

    public final boolean positionsEqual(DocInfo that) {
        materializePositions();
        that.materializePositions();
        return Arrays.equals(that.positions, positions);
    }

    /**
     * Writes the byte size of the positions as a varint, then each position as a varint, and
     * returns the offset after them. Exactly positionCount positions are needed: extra ones are
     * cut from the stored array too, and too few throw code 6022.
     */
    public final int encodePositions(int curPos, int positionCount, byte[] data) {
        // The array and the cursor are exclusive; having both throws code 6020.
        if (positions != null && positionIterator != null) {
            throw new IndexDataErrorException("mPositions and mPositionIterator are all not null", 6020);
        }
        materializePositions();
        if (positions == null) {
            throw new IndexDataErrorException("positions is null", 6021);
        }
        // position count of DocInfo may be larger than the requested position count, cut the positions
        if (positions.length > positionCount) {
            DmpLog.report("DocInfo", "original position length[" + positions.length + "] cut to [" + positionCount + "]");
            positions = Arrays.copyOf(positions, positionCount);
        } else if(positionCount > positions.length) {
             throw new IndexDataErrorException("current pos count:" + positions.length + ", excepted count:" + positionCount, 6022);
        }
        int posDataSize = 0;
        // The size prefix counts bytes, not positions, e.g. positions needing 1 and 2 bytes give a
        // prefix of 3.
        for (int ii = 0; ii < positionCount; ii++) {
            posDataSize += VarIntCodec.varIntSize(positions[ii]);
        }
        curPos = VarIntCodec.writeVarInt(posDataSize, data, curPos);
        for (int ii = 0; ii < positionCount; ii++) {
            curPos = VarIntCodec.writeVarInt(positions[ii], data, curPos);
        }
        return curPos;
    }

    /**
     * Reuses this object for another entry whose positions come from a cursor; the array is
     * cleared so materializePositions reads from the new cursor. Applies the constructor's payload
     * check, with code 6018.
     */
    public void reset(int sequence, int docID, int termFreq, BytesRefCursor cursor, long[] payloads, short baseField) {
        this.sequence = sequence;
        this.docID = docID;
        this.termFreq = termFreq;
        this.payloads = payloads;
        this.baseField = baseField;
        this.positionIterator = cursor;
        this.positions = null;
        short payloadCount = (null == payloads) ? 0 : (short) payloads.length;
        if ((-1 == baseField && payloadCount > 0) || (-1 != baseField && 0 == payloadCount)) {
            throw new IndexDataErrorException("base payload field ID:" + this.baseField + "doesn't match payloads", 6018);
        }
    }

    /**
     * Serializes this entry after the doc with ID prevDocID; scoreFields must list the payload
     * fields in order from baseField, e.g. baseField 5 needs 5, 6 and so on, else code 6014 or
     * 6015 is thrown.
     */
    public byte[] encode(int prevDocID, int posPerDoc, short[] scoreFields) {
        // At most termFreq positions are written, e.g. a limit of 10 with termFreq 4 writes 4, and
        // termFreq 0 writes no position block.
        posPerDoc = Math.min(posPerDoc, termFreq);
        int payloadLen = (scoreFields == null) ? 0 : scoreFields.length;
        // Reserves 5 bytes for each of two values and each position plus 8 per payload, e.g. 3
        // positions and 2 score fields give 41 bytes; the result is trimmed to the bytes used.
        byte[] data = new byte[(2 + posPerDoc) * 5 + payloadLen * 8];

        int curPos = VarIntCodec.writeVarInt(docID - prevDocID, data, 0);
        curPos = VarIntCodec.writeVarInt(termFreq, data, curPos);
        if (posPerDoc > 0) {
            curPos = encodePositions(curPos, posPerDoc, data);
        }

        short payloadCount = (null == payloads) ? 0 : (short) payloads.length;
        if (payloadLen != payloadCount) {
            throw new IndexDataErrorException("current payload count:" + payloadCount + ", excepted count:" + payloadLen, 6014);
        }

        for (int ii = 0; ii < payloadLen; ii++) {
            if (scoreFields[ii] != (baseField + ii)) {
                throw new IndexDataErrorException("invalid payload field:" + (baseField + ii), 6015);
            }

            curPos = ByteArrayCodec.writeLong(data, curPos, payloads[ii], 8);
        }
        if (curPos < data.length) {
            return Arrays.copyOf(data, curPos);
        }
        return data;
    }

    @Override
    public String toString() {
        return "[" + "docID:" + docID + ", termFreq:" + termFreq + ", positions:" + Arrays.toString(positions) + ", payload:" + Arrays.toString(payloads) + "]";
    }
}
