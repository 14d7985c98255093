/*
 * Holds the ResourceRecord objects collected for one resource and turns selected ones into engine
 * DataRecord objects. Records are stored by integer identification. markNew and markChanged, or
 * their markAll variants, build lists that map position to identification. getRecords and
 * getFilteredRecords walk those lists through toRecords and buildDataRecord. buildDataRecord reads
 * each record's resolved destination values through the resource's destination serial map and
 * writes them under the index config's field numbers. getKeyArray builds a snapshot of record keys
 * into keyIndex on its first call; merge reads that array from another set, and removeKey keeps it
 * in step.
 */
package com.oplus.oss.bussiness.general.datacollector;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.InnerTypeConfig;
import com.oplus.oss.config.ResourceConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.work.WorkUtils;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.PlainDataRecord;
import com.oplus.oss.server.config.ExternalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeneralDataCache implements DataSet<ResourceRecord> {
    /**
     * 当前资源id
     */
    public int resId;

    /**
     * 当前资源name
     */
    public String resourceName;

    /**
     * 当前work名
     */
    public String workName;

    /**
     * 当前config
     */
    public IndexConfig indexConfig;
    /**
     * The resource-level config; the constructor copies both serial maps below from it.
     */
    public ResourceConfig resourceConfig;

    /**
     * 主要缓存的数据记录
     * key: Identification
     */
    public SparseArray<ResourceRecord> records = new SparseArray<>();

    /**
     * 有效的key附带存储list
     */
    public SparseIntArray keys;

    /**
     * 有效的key附带存储list
     */
    public SparseIntArray secondaryKeys;

    /**
     * 通过索引获取key
     */
    public SparseIntArray keyIndex = new SparseIntArray();

    /**
     * A running total that addFilteredCount raises and getFilteredCount returns. It is independent
     * of the size of records and of either key list.
     */
    public int count = 0;

    /**
     * 源码字段和数字编号的对应关系
     */
    public Map<String, Integer> sourceSerialMap;
    /**
     * Maps destination field names to the keys of each record's destination values.
     * buildDataRecord only emits index fields whose source name appears here.
     */
    public Map<String, Integer> destSerialMap;

    /**
     * Every config lookup uses the given resId. resourceConfig is dereferenced at once, so the id
     * needs a registered ResourceConfig.
     */
    public GeneralDataCache(int resId, String workName) {
        this.resId = resId;
        this.workName = workName;
        resourceName = ConfigManager.getInstance().getResource(resId);
        indexConfig = ConfigManager.getInstance().getIndexConfig(this.resId);

        resourceConfig = ConfigManager.getInstance().getResourceConfig(resId);
        sourceSerialMap = resourceConfig.getSourceSerialMap();
        destSerialMap = resourceConfig.getDestSerialMap();
    }

    @Override
    public List<DataRecord> getFilteredRecords() {
        // Builds records for the identifications marked changed. It returns null, not an empty
        // list, when none were marked.
        return toRecords(secondaryKeys);
    }

    /**
     * For each index field whose source name is in destSerialMap, this reads the record's
     * destination value, which resolves the record on first access. When the value is missing and
     * the field is not nullable, it substitutes the type default. It then stores the value under
     * the field number cast to short. Fields that are still null are left out. Example: a
     * non-nullable type-0 field whose resolved value is the Integer 42 is written as the String
     * "42".
     */
    public DataRecord buildDataRecord(ResourceRecord record) {
        DataRecord dataRecord = createRecord();
        SparseArray<Object> destValues = record.getDestValues();
        for (IFieldConfig fieldConfig : indexConfig.getAllFieldConfigs()) {
            if (destSerialMap.containsKey(fieldConfig.getSource())) {
                Object value = destValues.get(destSerialMap.get(fieldConfig.getSource()));
                if (value == null && !fieldConfig.isNullable()) {
                    value = InnerTypeConfig.getDefaultValue(fieldConfig.getFieldType());
                    if (value == null) {
                        // This is only logged; the field is skipped rather than failing the whole
                        // record.
                        DmpLog.error("GeneralDataCache", "getDataRecord no default value, config:" + fieldConfig);
                    }
                }
                if (value != null) {
                    // 类型0和1的字段值转为String
                    if (!(value instanceof String)) {
                        if (fieldConfig.getFieldType() == 0) {
                            value = value.toString();
                        } else if (1 == fieldConfig.getFieldType()) {
                            value = value.toString();
                        }
                    }

                    dataRecord.putField((short) fieldConfig.getField(), value);
                }
            }
        }

        return dataRecord;
    }

    @Override
    public List<DataRecord> getRecords() {
        // Works like getFilteredRecords, but over the identifications marked new.
        return toRecords(keys);
    }

    /**
     * External resource ids always get a plain DataRecord. Other ids get a PlainDataRecord only
     * when WorkUtils reports that this work and resource name need caching.
     */
    public final DataRecord createRecord() {
        DataRecord dataRecord;
        if (ExternalConfigManager.isExternalResourceId(resId)) {
            dataRecord = new DataRecord();
        } else {
            if (WorkUtils.isNeedCache(workName, resourceName)) {
                dataRecord = new PlainDataRecord();
            } else {
                dataRecord = new DataRecord();
            }
        }
        return dataRecord;
    }

    /**
     * Values are looked up by key i, not by position, so this relies on the array being keyed 0 to
     * size-1, as markNew, markChanged and getKeyArray build it. Identifications with no record in
     * records are skipped. Null or empty input yields null.
     */
    public final List<DataRecord> toRecords(SparseIntArray array) {
        if (array == null || array.size() == 0) {
            return null;
        }

        List<DataRecord> dataRecords = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ResourceRecord record = records.get(array.get(i));
            if (record != null) {
                dataRecords.add(buildDataRecord(record));
            }
        }
        return dataRecords;
    }

    @Override
    public ResourceRecord get(int identification) {
        return records.get(identification);
    }

    @Override
    public long getChecksum(int identification) {
        ResourceRecord record = records.get(identification);
        // An absent record reports checksum 0, the same value ResourceRecord returns when it has
        // none.
        return record == null ? 0 : record.getChecksum();
    }

    @Override
    public void markNew(int identification) {
        if (keys == null) {
            keys = new SparseIntArray();
        }

        // The current size is used as the next key, so keys run 0, 1, 2 in call order. Marking the
        // same identification twice keeps both entries, and toRecords then builds it twice.
        keys.put(keys.size(), identification);
    }

    @Override
    public void markChanged(int identification) {
        if (secondaryKeys == null) {
            secondaryKeys = new SparseIntArray();
        }

        secondaryKeys.put(secondaryKeys.size(), identification);
    }

    @Override
    public void markAllNew(SparseIntArray identifications) {
        // Replaces any identifications marked one by one so far. The given array is held by
        // reference.
        keys = identifications;
    }

    @Override
    public void markAllChanged(SparseIntArray identifications) {
        secondaryKeys = identifications;
    }

    @Override
    public int getFilteredCount() {
        return count;
    }

    @Override
    public boolean isEmpty() {
        return records.size() == 0;
    }

    @Override
    public void add(int key, ResourceRecord record) {
        // An existing record with the same key is replaced.
        records.put(key, record);
    }

    @Override
    public void addFilteredCount(int multiple) {
        count = count + multiple;
    }

    @Override
    public int size() {
        return records.size();
    }

    /**
     * Fills keyIndex once, from records in ascending key order, and reuses it afterwards. Records
     * added after the first call do not appear; removeKey does drop entries.
     */
    @Override
    public SparseIntArray getKeyArray() {
        if (keyIndex.size() == 0) {
            for (int i = 0; i < records.size(); i++) {
                keyIndex.put(i, records.keyAt(i));
            }
        }
        return keyIndex;
    }

    @Override
    public void merge(DataSet<ResourceRecord> in) {
        SparseIntArray inKeys = in.getKeyArray();
        for (int i = 0; i < inKeys.size(); i++) {
            int key = inKeys.valueAt(i);
            ResourceRecord record = records.get(key);
            // 仅记录在本地的需要合并数据
            if (record != null) {
                record.mergeFrom(in.get(key));
            }
        }
    }

    /**
     * Removes the record and the first keyIndex entry that holds this identification. The
     * remaining keyIndex entries keep their original index keys.
     */
    @Override
    public void removeKey(int key) {
        records.remove(key);
        int index = -1;
        for (int i = 0; i < keyIndex.size(); i++) {
            if (keyIndex.valueAt(i) == key) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            keyIndex.removeAt(index);
        }
    }
}
