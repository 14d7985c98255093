/*
 * Pairs a field id, held by FieldIdHolder, with an arbitrary value that is set once at
 * construction and may be null.
 */
package com.oplus.oss.enginecore.indexengine.field;

import com.oplus.oss.enginecore.base.FieldIdHolder;

/**
 * 基础数据信息对象
 */
public class ObjectField extends FieldIdHolder {

    public final Object value;

    public ObjectField(short fieldID, Object value) {
        super(fieldID);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
