/*
 * A field payload computed on demand. getFieldPayload passes the data path and its own fieldId
 * argument, not the id given at construction, to the wrapped PayloadProvider and returns its
 * result.
 */
package com.oplus.oss.enginecore.indexengine.field;

import com.oplus.oss.enginecore.base.AbstractFieldPayload;
import com.oplus.oss.enginecore.base.PayloadProvider;

/**
 * 负载信息值
 */
public class PayloadField extends AbstractFieldPayload {

    public final PayloadProvider payload;

    public PayloadField(short fieldId, PayloadProvider payload) {
        super(fieldId);
        this.payload = payload;
    }

    @Override
    public long getFieldPayload(String dataPath, short fieldId) {
        return payload.getPayload(dataPath, fieldId);
    }
}
