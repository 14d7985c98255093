/*
 * Wraps each record field whose config type is 2 into an ObjectIndexField holding its raw value,
 * in record order, and skips all other fields. A config is looked up for every key in the record,
 * so each key needs a config entry or the type check fails.
 */
package com.oplus.oss.enginecore.indexengine.field.builder;

import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.indexengine.field.ObjectIndexField;

import java.util.ArrayList;
import java.util.List;

/**
 * Object字段构建器
 */
public class ObjectFieldBuilder implements FieldBuilder {
    public final IndexConfig indexConfig;

    public ObjectFieldBuilder(IndexConfig indexConfig) {
        this.indexConfig = indexConfig;
    }

    @Override
    public List<FieldProvider> build(DataRecord record) {
        List<FieldProvider> fields = new ArrayList<>();
        int count = record.size();
        for (int index = 0; index < count; index++) {
            short id = record.getFieldKey(index);
            // config type 2: object field
            if (indexConfig.getFieldConfig(id).getConfigType() == 2) {
                // The value is passed on as the record holds it, with no type check and no null
                // filtering.
                fields.add(new ObjectIndexField(id, record.getFieldValueAt(index)));
            }
        }
        return fields;
    }
}
