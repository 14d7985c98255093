/*
 * Turns one batched index Bundle into a list of records, one per document. buildDataRecords takes
 * the document count from the "checksum" long array and matches every Bundle key against the
 * store, search and brief field ids of the IndexConfig. It then decides once for the whole batch
 * which record class to use, and calls buildDataRecord for each document index. buildDataRecord
 * reads the value at that index from each field's parallel array, using isFieldNull for
 * per-document nulls. getLock keeps one monitor object per resource id in a shared static
 * SparseArray, so the record-count query runs under a lock per resource.
 */
package com.oplus.oss.server.index;

import android.os.Bundle;
import android.util.SparseArray;

import com.oplus.oss.common.utils.CollectionUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.PlainDataRecord;
import com.oplus.oss.enginecore.storageengine.adapter.DataRecordTableAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 索引{@link Bundle}对象解析类，将{@link Bundle}对象解析成多个{@link DataRecord}对象集合
 *
 */
public class IndexDataHelper {

    private static final String TAG = "IndexDataHelper";

    /**
     * Lock registry keyed by resource id, filled lazily by getLock; no method here removes an
     * entry, so each resource keeps its lock object once created.
     */
    public static final SparseArray<Object> buildDataRecords = new SparseArray<>();

    /**
     * 将{@link Bundle}对象解析为多个{@link DataRecord}对象集合
     *
     * @param indexConfig 索引配置
     * @param indexData   索引数据
     * @return 多个{@link DataRecord}对象集合
     */
    public static List<DataRecord> buildDataRecords(IndexConfig indexConfig, Bundle indexData) {
        DmpLog.info(TAG, indexConfig.getResource() + " buildDataRecords start");
        // The checksum array length is the number of documents in the batch; without it nothing is
        // built and the caller gets null, not an empty list.
        long[] checksums = (long[]) indexData.get("checksum");
        if (checksums == null) {
            DmpLog.error(TAG, indexConfig.getResource() + " buildDataRecords failed, checksums not found");
            return null;
        }

        Set<String> keys = indexData.keySet();
        List<IFieldConfig> indexDataFields = new ArrayList<>();
        // A key that matches more than one of the three id lookups adds one entry per match, and
        // keys that match none, such as "checksum" itself, are ignored; the resulting list fixes
        // the field order and the expected field count for every record.
        for (String key : keys) {
            int fieldID = indexConfig.getStoreFieldId(key);
            if (-1 != fieldID) {
                indexDataFields.add(indexConfig.getFieldConfig(fieldID));
            }

            fieldID = indexConfig.getSearchFieldId(key);
            if (-1 != fieldID) {
                indexDataFields.add(indexConfig.getFieldConfig(fieldID));
            }

            fieldID = indexConfig.getBriefFieldId(key);
            if (-1 != fieldID) {
                indexDataFields.add(indexConfig.getFieldConfig(fieldID));
            }
        }

        String resource = indexConfig.getResource();
        OSSConfig ossConfig = OSSConfig.getInstance();
        boolean isCacheDisabled = ossConfig.isCacheDisabled(resource);
        // Stays true unless caching is disabled for this resource and its record table is empty;
        // this flag picks PlainDataRecord (true) or DataRecord (false) for every document in the
        // batch.
        boolean hasDataRecords = true;
        if (isCacheDisabled) {
            int resourceId = indexConfig.getResourceID();
            // The count query runs under this resource's monitor, so other code synchronizing on
            // the same lock object is serialized with it; different resources do not block each
            // other.
            synchronized (getLock(resourceId)) {
                int dataRecordCount = DataRecordTableAdapter.getDataRecordCount(resourceId);
                hasDataRecords = (dataRecordCount > 0);
                DmpLog.info(TAG, resource + " buildDataRecords, resourceId: " + resourceId + ", isCacheDisabled: " + isCacheDisabled
                        + ", dataRecordCount: " + dataRecordCount + ", hasDataRecords: " + hasDataRecords);
            }
        } else {
            DmpLog.info(TAG, resource + " buildDataRecords, isCacheDisabled: " + isCacheDisabled + ", always use DataRecordToDB");
        }

        int checksumLen = checksums.length;
        List<DataRecord> dataRecords = new ArrayList<>();
        // With checksums of length 3, this builds records for docIndex 0, 1 and 2, and every field
        // array in the Bundle must also have length 3 to contribute a value.
        for (int docIndex = 0; docIndex < checksumLen; docIndex++) {
            DataRecord dataRecord = buildDataRecord(indexData, indexDataFields, docIndex, checksumLen, hasDataRecords);
            // Any document whose record size differs from the configured field count rejects the
            // whole batch with null, so a caller never receives a partial list.
            if (dataRecord.size() != indexDataFields.size()) {
                DmpLog.error(TAG, indexConfig.getResource() + " buildDataRecords failed, data does not match config");
                return null;
            }
            dataRecords.add(dataRecord);
        }

        DmpLog.info(TAG, indexConfig.getResource() + " buildDataRecords finished, doc count: " + dataRecords.size());
        return dataRecords;
    }

    /**
     * 构建一个{@link DataRecord}对象
     *
     * @param indexData       索引数据
     * @param indexDataFields 索引配置字段枚举
     * @param docIndex        待索引数据在批量索引数据中的序号
     * @param checksumLen     批量待索引数据的总数
     * @param isCacheEnable   为true时使用{@link PlainDataRecord}构建，否则使用{@link DataRecord}
     * @return 一个{@link DataRecord}对象
     */
    public static DataRecord buildDataRecord(Bundle indexData, List<IFieldConfig> indexDataFields, int docIndex, int checksumLen,
            boolean isCacheEnable) {
        DataRecord dataRecord;
        // The flag passed in is hasDataRecords from buildDataRecords, so true yields a
        // PlainDataRecord.
        if (isCacheEnable) {
            dataRecord = new PlainDataRecord();
        } else {
            dataRecord = new DataRecord();
        }
        for (IFieldConfig fieldConfig : indexDataFields) {
            // The field id is narrowed to short, so ids above 32767 wrap to negative values.
            short fieldID = (short) fieldConfig.getField();
            // The null check comes before any array lookup, so a field listed as null for this
            // document always gets an explicit null entry, even when its value array is missing or
            // has the wrong type.
            if (isFieldNull(indexData, fieldConfig, docIndex)) {
                dataRecord.putField(fieldID, null);
                continue;
            }

            int fieldType = fieldConfig.getFieldType();
            Object object = indexData.get(fieldConfig.getFieldName());
            // Codes 0 and 1 read String arrays, 2 to 8 read boolean, byte, short, int, long, float
            // and double arrays in that order, and 9 reads any Object array. A value of another
            // type or an array whose length differs from the document count adds nothing for this
            // field.
            switch (fieldType) {
                case 0:
                case 1: {
                    if (object instanceof String[]) {
                        String[] data = (String[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (object instanceof boolean[]) {
                        boolean[] data = (boolean[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (object instanceof byte[]) {
                        byte[] data = (byte[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (object instanceof short[]) {
                        short[] data = (short[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    if (object instanceof int[]) {
                        int[] data = (int[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (object instanceof long[]) {
                        long[] data = (long[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    if (object instanceof float[]) {
                        float[] data = (float[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 8: {
                    if (object instanceof double[]) {
                        double[] data = (double[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                case 9: {
                    if (object instanceof Object[]) {
                        Object[] data = (Object[]) object;
                        if (checksumLen == data.length) {
                            dataRecord.putField(fieldID, data[docIndex]);
                        }
                        break;
                    }
                    break;
                }
                // An unknown type code is reported but adds no field, so the record falls short of
                // the configured count.
                default: {
                    DmpLog.report(TAG, "Find unsupported field type: " + fieldType + ", offset: " + docIndex
                            + ", fieldName: " + fieldConfig.getFieldName());
                    break;
                }
            }
        }
        return dataRecord;
    }

    /**
     * 获取指定ResourceId的锁
     *
     * @param resourceId ResourceId
     * @return 锁，{@link Object}对象
     */
    public static synchronized Object getLock(int resourceId) {
        // Synchronized on the class so two threads asking for the same resource id at once cannot
        // create two different lock objects, since SparseArray itself is not thread-safe.
        Object object = buildDataRecords.get(resourceId);
        if (object == null) {
            object = new Object();
            buildDataRecords.put(resourceId, object);
        }
        return object;
    }

    /**
     * 判断索引数据中下标{@code docIndex}对应的字段{@code config}的值是否为null
     *
     * @param indexData {@link Bundle}对象
     * @param config    索引配置
     * @param docIndex  待索引数据在批量索引数据中的序号
     * @return 该字段是否为null
     */
    public static boolean isFieldNull(Bundle indexData, IFieldConfig config, int docIndex) {
        // Only nullable fields are checked. Null documents are listed by index under the field
        // name plus "_null"; for example, "title_null" holding [1] makes document 1's title null.
        // A missing or empty list means no document is null.
        if (config.isNullable()) {
            ArrayList<Integer> nullDocIndex = indexData.getIntegerArrayList(config.getFieldName() + "_null");
            if (!CollectionUtils.isCollectionEmpty(nullDocIndex)) {
                return nullDocIndex.contains(docIndex);
            }
        }
        return false;
    }

}
