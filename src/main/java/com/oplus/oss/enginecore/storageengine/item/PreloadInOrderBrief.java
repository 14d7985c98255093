/*
 * Snapshots the values of a chosen set of documents from another RecordCursor into a SparseArray,
 * reading them in ascending docID order. After that it serves them by docID without going back to
 * the source. Field id and field type are copied from the source once the preload is done, and
 * sequential iteration is not supported.
 */
package com.oplus.oss.enginecore.storageengine.item;

import android.util.SparseArray;

import com.oplus.oss.common.exception.NotFoundException;
import com.oplus.oss.enginecore.base.RecordCursor;

import java.util.Arrays;

// 该类中 docid 按递增顺序预加载。
public class PreloadInOrderBrief implements RecordCursor {
    /**
     * Keyed by docID; a docID repeated in the input just stores the same value again.
     */
    public final SparseArray<Object> values;
    public final int fieldType;
    public final short field;
    /**
     * Last docID passed to get or to a successful getInt, or -1 before any read; getCount returns
     * this value.
     */
    public int position = -1;

    public PreloadInOrderBrief(RecordCursor briefCursor, int[] docIDs) {
        values = new SparseArray<>(docIDs.length);
        Arrays.stream(docIDs)
                .sorted()
                .forEach(docID -> copyValue(briefCursor, docID));
        fieldType = briefCursor.getFieldType();
        field = briefCursor.getField();
    }

    @Override
    public int getCount() {
        return position;
    }

    public final void checkFound(int docID, Object value) {
        if (null == value) {
            throw new NotFoundException("can not find docId = [" + docID + "]", 3000);
        }
    }

    public final void copyValue(RecordCursor briefCursor, int docID) {
        values.put(docID, briefCursor.get(docID));
    }

    @Override
    public Object get(int docID) {
        // Unlike getInt, a missing docID still moves position here and the call yields null.
        position = docID;
        return values.get(docID);
    }

    @Override
    public short getField() {
        return field;
    }

    @Override
    public int getFieldType() {
        return fieldType;
    }

    @Override
    public boolean moveToNext() {
        throw new UnsupportedOperationException("PreloadInOrderBrief do not support moveToNext()!");
    }

    @Override
    public int getInt(int docID) throws NotFoundException {
        Object val = values.get(docID);
        checkFound(docID, val);
        position = docID;
        // A stored value that is not an Integer fails this cast with ClassCastException.
        return (Integer) val;
    }
}
