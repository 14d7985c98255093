/*
 * An ObjectField that also carries a boolean flag fixed at construction.
 */
package com.oplus.oss.enginecore.indexengine.field;

/**
 * 带布尔标记的对象字段
 */
public class BooleanField extends ObjectField {

    public final boolean enabled;

    public BooleanField(short fieldID, Object value, boolean enabled) {
        super(fieldID, value);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
