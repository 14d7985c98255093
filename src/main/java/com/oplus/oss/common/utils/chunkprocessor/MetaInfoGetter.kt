/*
 * Reads a field straight from a document's first meta record and ignores chunkID. Only store
 * fields of type 0 are read. For "highlight" the record's path is returned; for any other field,
 * the stored value is returned. SettingsEnhancedConverter requests a getter under the name
 * MetaInfoGetter as its fallback.
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.ProtoItem

private const val TAG = "MetaInfoGetter"

class MetaInfoGetter: IChunkGetter {

    override fun getValue(fieldConfig: ChunkOnFieldConfig, resID: Int, docID: Int, chunkID: Int): String {

        val indexConfig = ConfigManager.getInstance().getIndexConfig(resID)
        val fieldConfigByStore = indexConfig.getStoreFieldConfig(fieldConfig.source)

        var fieldValue: Any? = null;

        when(fieldConfigByStore.fieldType) {

            // A missing record, a non-ProtoItem record or a null value all end as "".
            0 -> { //from metaInfo db
                val metaData = DatabaseManager.getInstance().getFirstMetaRecord(resID, docID, fieldConfig.source) as? ProtoItem
                if (fieldConfigByStore.mFieldName == "highlight") {
                    fieldValue = metaData?.path
                } else {
                    fieldValue = metaData?.getFieldValue(fieldConfigByStore.field.toShort())
                }

                // A non-null value must be a String, or the cast throws.
                return if (fieldValue == null) "" else fieldValue as String
            }
            else -> {
                DmpLog.debug(TAG, "No value to get for field: $fieldConfig")
            }

        }


        return ""
    }
}
