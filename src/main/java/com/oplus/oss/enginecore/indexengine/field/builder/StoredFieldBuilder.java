/*
 * Turns every config-type-0 field of the record into a BooleanField, in record order, and skips
 * the rest. Each BooleanField gets the raw value together with the record's deletion flag.
 */
package com.oplus.oss.enginecore.indexengine.field.builder;

import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.indexengine.field.BooleanField;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储字段构建器
 */
public class StoredFieldBuilder implements FieldBuilder {
    public final IndexConfig indexConfig;

    public StoredFieldBuilder(IndexConfig indexConfig) {
        this.indexConfig = indexConfig;
    }

    @Override
    public List<FieldProvider> build(DataRecord record) {
        List<FieldProvider> fields = new ArrayList<>();
        int count = record.size();
        for (int index = 0; index < count; index++) {
            short id = record.getFieldKey(index);
            // config type 0: store field
            if (indexConfig.getFieldConfig(id).getConfigType() == 0) {
                // The same isDeleted flag is attached to every stored field of the record.
                fields.add(new BooleanField(id, record.getFieldValueAt(index), record.isDeleted()));
            }
        }
        return fields;
    }
}
