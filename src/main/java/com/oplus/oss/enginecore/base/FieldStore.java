package com.oplus.oss.enginecore.base;

/**
 * field container
 */
public interface FieldStore {
    
    /**
     * 保存字段值
     * @param field 字段 id
     * @param object 字段值
     */
    void putFieldValue(short field, Object object);

    /**
     * 根据字段 id 查询保存的字段值
     * @param field 字段 id
     * @return 字段值
     */
    Object getFieldValue(short field);

    /**
     * @return 字段容量大小
     */
    int size();

    /**
     * 根据字段编号获取字段名称
     * @param index 字段编号
     * @return 字段名称
     */
    String getFieldName(int index);

    /**
     * 原始数据
     *
     * @return raw data
     */
    Object getRecordData();
}
