/*
 * Turns the record's config-type-3 fields into typed payload objects, one per field, in record
 * order. The field type chosen in the config decides the wrapper: type 6 needs a Long value and
 * becomes a LongField, and type 15 needs a PayloadProvider and becomes a PayloadField. Any other
 * type, or a value of the wrong class (null included), throws IndexDataErrorException and ends the
 * whole call. SearchFieldBuilder calls this before tokenizing, and the list it returns becomes the
 * per-term payload source there.
 */
package com.oplus.oss.enginecore.indexengine.field.builder;

import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.enginecore.base.AbstractFieldPayload;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.PayloadProvider;
import com.oplus.oss.enginecore.indexengine.field.LongField;
import com.oplus.oss.enginecore.indexengine.field.PayloadField;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload类型字段构建器
 */
public class PayloadFieldBuilder {
    public final IndexConfig indexConfig;

    public PayloadFieldBuilder(IndexConfig indexConfig) {
        this.indexConfig = indexConfig;
    }

    /**
     * 构建payload类型索引字段
     *
     * @param record 待索引的数据
     * @return payload类型索引字段
     */
    public List<AbstractFieldPayload> buildPayloadFields(DataRecord record) {
        List<AbstractFieldPayload> fields = new ArrayList<>();
        int count = record.size();
        for (int index = 0; index < count; index++) {
            short id = record.getFieldKey(index);
            IFieldConfig config = indexConfig.getFieldConfig(id);
            // config type 3: payload field
            if (config.getConfigType() != 3) {
                continue;
            }

            Object value = record.getFieldValueAt(index);
            // The type comes from the field config, not from the value, so a config saying 6 with
            // a String value lands in the class check below and throws.
            int type = config.getFieldType();
            switch (type) {
                // instanceof is false for null, so a missing value also throws here, and the
                // message then reads "null" instead of a class name.
                case 6:
                    if (!(value instanceof Long)) {
                        throw new IndexDataErrorException(
                                "Unsupported long payload value:" + (value == null ? "null" : value.getClass().getSimpleName()),
                                6004);
                    }
                    fields.add(new LongField(id, (Long) value));
                    break;
                // The same check as for type 6, but for PayloadProvider values.
                case 15:
                    if (!(value instanceof PayloadProvider)) {
                        throw new IndexDataErrorException(
                                "Unsupported parser payload value:" + (value == null ? "null" : value.getClass().getSimpleName()),
                                6005);
                    }
                    fields.add(new PayloadField(id, (PayloadProvider) value));
                    break;
                // Unknown payload types abort the record instead of being skipped, unlike the
                // search builder, which only logs unknown types.
                default:
                    throw new IndexDataErrorException("Unsupported payload type:" + type, 6006);
            }
        }
        return fields;
    }
}
