package com.oplus.oss.enginecore.indexengine.field.builder;

import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;

import java.util.List;

/**
 * 字段构建器接口
 */
public interface FieldBuilder {
    /**
     * 执行字段构建
     *
     * @param record 待索引的数据对象
     * @return builder 构建的索引字段列表
     */
    List<FieldProvider> build(DataRecord record);
}
