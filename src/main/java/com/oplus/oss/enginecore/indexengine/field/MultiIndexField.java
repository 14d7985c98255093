/*
 * Groups a name, a count, an index array and int-keyed timestamps under one field id. The array
 * and SparseLongArray are stored and returned as the same objects, so changes through any
 * reference are seen everywhere. The count is kept as given and is not checked against the array
 * length.
 */
package com.oplus.oss.enginecore.indexengine.field;

import android.util.SparseLongArray;

import com.oplus.oss.enginecore.base.FieldIdHolder;

/**
 * 多个 Index 信息数据信息对象
 */
public class MultiIndexField extends FieldIdHolder {

    public final String name;
    public final int count;
    public final int[] indexes;
    public final SparseLongArray timestamps;

    public MultiIndexField(String name, short fieldID, int count, int[] indexes, SparseLongArray timestamps) {
        super(fieldID);
        this.name = name;
        this.count = count;
        this.indexes = indexes;
        this.timestamps = timestamps;
    }

    public SparseLongArray getTimestamps() {
        return timestamps;
    }

    public int[] getIndexes() {
        return indexes;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
