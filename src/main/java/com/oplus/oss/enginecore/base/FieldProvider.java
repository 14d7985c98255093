package com.oplus.oss.enginecore.base;

/**
 * 可以提供field字段来源的对象
 */
public interface FieldProvider {

    /**
     * 字段id
     * @return field id
     */
    short getField();
}
