package com.oplus.oss.enginecore.base;

/**
 * 可以提供payload的对象
 */
public interface PayloadProvider {

    /**
     * field payload
     * @param payload 数据内容
     * @param seq ObjID
     * @return payload value
     */
    long getPayload(String payload, int seq);
}
