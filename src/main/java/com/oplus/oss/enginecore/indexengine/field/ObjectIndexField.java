/*
 * Adds nothing to ObjectField; it only gives the value a separate type.
 */
package com.oplus.oss.enginecore.indexengine.field;

/**
 * Index 对象数据信息对象
 */
public class ObjectIndexField extends ObjectField {

    public ObjectIndexField(short fieldID, Object value) {
        super(fieldID, value);
    }
}
