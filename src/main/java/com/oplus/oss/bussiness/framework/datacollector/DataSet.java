/*
 * Collection of records keyed by int, with a count of filtered rows and per-key new or changed
 * marks. Collectors fill it, then mark entries from its key array and compare per-key checksums.
 */
package com.oplus.oss.bussiness.framework.datacollector;

import android.util.SparseIntArray;

import com.oplus.oss.enginecore.base.DataRecord;

import java.util.List;

/**
 * 数据集
 */
public interface DataSet<T> {
    boolean isEmpty();

    int size();

    int getFilteredCount();

    void addFilteredCount(int count);

    void add(int key, T t);

    void merge(DataSet<T> dataSet);

    T get(int key);

    List<DataRecord> getRecords();

    List<DataRecord> getFilteredRecords();

    void removeKey(int key);

    void markAllNew(SparseIntArray keyArray);

    void markAllChanged(SparseIntArray keyArray);

    void markNew(int key);

    void markChanged(int key);

    SparseIntArray getKeyArray();

    long getChecksum(int key);
}
