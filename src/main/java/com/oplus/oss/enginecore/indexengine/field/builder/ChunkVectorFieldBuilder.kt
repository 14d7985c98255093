/*
 * Builds ChunkVectorField descriptors for one ChunkDock, with vector and sparse weights left null.
 * It walks every field of the dock in index order. The entry keyed -1 becomes a document-level
 * descriptor, and text-typed fields configured as ChunkVectorOnFieldConfig become descriptors
 * carrying their string value and the config's docLevel flag. Any other record type yields an
 * empty list.
 */
package com.oplus.oss.enginecore.indexengine.field.builder

import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig
import com.oplus.oss.enginecore.base.ChunkDock
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField

class ChunkVectorFieldBuilder(private val mConfig: ChunkConfig) : FieldBuilder {

    override fun build(record: DataRecord): List<FieldProvider> {
        val list = arrayListOf<FieldProvider>()

        if (record !is ChunkDock) {
            return list
        }

        val size = record.size()
        for (i in 0 until size) {
            // Field key -1 marks the document-level entry. It carries empty text and docLevel
            // false, whatever the config says.
            if (record.getFieldKey(i) == DOC_LEVEL_FIELD_ID) { // 文档级
                // 文档级vector
                list.add(
                    ChunkVectorField(
                        DOC_LEVEL_FIELD_ID,
                        record.chunkId,
                        "",
                        false
                    )
                )
            } else {
                // A field is skipped if it has no config, or its config is not a
                // ChunkVectorOnFieldConfig, or it is not text-typed; a text-typed value must be a
                // String for the cast.
                val setting = mConfig.getFieldConfig(record.getFieldKey(i))
                if (setting != null && setting is ChunkVectorOnFieldConfig) {
                    // 0: 文本类型字段
                    if (setting.getFieldType() == 0)
                        list.add(
                            ChunkVectorField(
                                record.getFieldKey(i), record.chunkId,
                                record.getFieldValueAt(i) as String, setting.docLevel
                            )
                        )
                }
            }
        }

        return list
    }

    companion object {
        private const val DOC_LEVEL_FIELD_ID: Short = -1
    }
}
