/*
 * Maps one field entry from JSON (field, type, source, inputProcessor, docLevel) through Gson and
 * exposes it through IFieldConfig as config type 7, with the type string turned into an id by
 * InnerTypeConfig.
 */
package com.oplus.oss.config.index

import com.google.gson.annotations.SerializedName
import com.oplus.oss.config.InnerTypeConfig

class ChunkVectorOnFieldConfig(
    @field:SerializedName("field") @JvmField val fieldName: String,
    @field:SerializedName("type") val type: String,
    @field:SerializedName("source") @JvmField val source: String,
    @field:SerializedName("inputProcessor") val inputProcessor: String?,
    @field:SerializedName("docLevel") var docLevel: Boolean = false
) : IFieldConfig {

    /** 添加Vector字段时对应的索引，自动获取无须配置  */
    var fieldIndex = -1

    override fun getConfigType() = 7

    override fun getFieldName(): String = fieldName

    override fun getSource(): String = source

    /**
     * Returns -1 until fieldIndex is assigned, and nothing in this class assigns it.
     */
    override fun getField(): Int = fieldIndex

    override fun getFieldType(): Int = InnerTypeConfig.getTypeId(type)

    override fun isNullable(): Boolean = true
}
