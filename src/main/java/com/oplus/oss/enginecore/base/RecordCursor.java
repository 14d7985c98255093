package com.oplus.oss.enginecore.base;

import com.oplus.oss.common.exception.NotFoundException;

/**
 * 结果读取器
 */
public interface RecordCursor {

    /**
     * 移动到下一个
     * @return true, 移动成功;
     *         false, 移动失败, 意味着当前读取器已到末尾
     */
    boolean moveToNext();

    /**
     * @return 结果集中元素的个数
     */
    int getCount();

    /**
     * 读取一个字段
     * @param field 字段id
     * @return 字段值
     */
    Object get(int field);

    /**
     * get field
     * @return field id
     */
    short getField();

    /**
     * Declares no checked exception, unlike getInt, which may throw NotFoundException.
     */
    int getFieldType();

    /**
     * get field's value
     * @return integer type
     */
    int getInt(int component) throws NotFoundException;

}
