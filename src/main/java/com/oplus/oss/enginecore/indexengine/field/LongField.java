/*
 * A field payload fixed at construction. getFieldPayload ignores both its path and field-id
 * arguments and always returns the stored long.
 */
package com.oplus.oss.enginecore.indexengine.field;

import com.oplus.oss.enginecore.base.AbstractFieldPayload;

/**
 * 固定长整型负载值
 */
public class LongField extends AbstractFieldPayload {

    public final long value;

    public LongField(short fieldId, long value) {
        super(fieldId);
        this.value = value;
    }

    @Override
    public long getFieldPayload(String dataPath, short fieldId) {
        return value;
    }
}
