package com.oplus.oss.enginecore.base;

/**
 * 抽象搜索 field 负载
 */
public abstract class AbstractFieldPayload extends FieldIdHolder {

    /**
     * 构造函数
     *
     * @param field fieldId
     */
    public AbstractFieldPayload(short field) {
        // This field id is fixed at construction; the fieldId argument of getFieldPayload is
        // separate and may differ.
        super(field);
    }

    /**
     * 获取字段的负载值
     *
     * @param keyword term 文本
     * @param fieldId 字段 id
     * @return 字段的负载值
     */
    public abstract long getFieldPayload(String keyword, short fieldId);
}
