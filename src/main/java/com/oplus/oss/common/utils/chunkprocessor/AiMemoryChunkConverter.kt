/*
 * Picks the chunk text for AI memory records by memory type. Records with no type or type "origin"
 * use the base ChunkConverter behaviour; other types use the stored summary instead. getValue
 * loads the record from DatabaseManager by resID and docID, while setValue is given the record
 * directly and reads its fields through a fixed index config key.
 */
package com.oplus.oss.common.utils.chunkprocessor

import androidx.annotation.Keep
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData
import com.oplus.oss.enginecore.storageengine.item.ProtoItem

@Keep
class AiMemoryChunkConverter : ChunkConverter() {
    companion object {
        private const val TAG = "AiMemoryChunkConverter"
        private const val REWRITE_MEMORY_TYPE_ORIGIN = "origin"
    }

    override fun getValue(
        fieldConfig: ChunkOnFieldConfig,
        resID: Int,
        docID: Int,
        chunkID: Int
    ): String {
        val metaStore: DatabaseManager = DatabaseManager.getInstance()
        val indexConfig: IndexConfig = ConfigManager.getInstance().getIndexConfig(resID)
        // Anything that is not a ProtoItem becomes null here and so takes the base path.
        val metaData: ProtoItem? = metaStore.getMetaRecord(resID, docID) as? ProtoItem
        // This value is not cast to String, so it matches "origin" only by equals; a non-String
        // value goes down the summary path.
        val memoryTypeValue = metaData?.getFieldValue(
            indexConfig.getStoreFieldId("memoryType").toShort()
        )
        val summary = metaData?.getFieldValue(
            indexConfig.getStoreFieldId("summary").toShort()
        ) as? String
        // Memories of a type other than origin take their chunk content from the summary
        if (memoryTypeValue == null || memoryTypeValue == REWRITE_MEMORY_TYPE_ORIGIN) {
            return super.getValue(fieldConfig, resID, docID, chunkID)
        }
        val entry: ChunkMetaData? = metaStore.getEntryAt(resID, chunkID)
        if (entry == null) {
            // With no chunk entry the whole summary is the content, or "" when there is none.
            return summary ?: ""
        }
        return getContentFromMetaData(summary, fieldConfig, docID, chunkID, entry) ?: ""

    }

    @Throws(IllegalAccessException::class)
    override fun setValue(content: String?, metaData: DataRecord?): Any {
        // The config comes from a fixed key, whatever resource the record belongs to.
        val indexConfig: IndexConfig = ConfigManager.getInstance().getIndexConfig("com.oplus.aimemory#donate_AIMemory")
        val memoryTypeValue = metaData?.getFieldValue(
            indexConfig.getStoreFieldId("memoryType").toShort()
        ) as? String
        val summary = metaData?.getFieldValue(
            indexConfig.getStoreFieldId("summary").toShort()
        ) as? String
        // A missing summary also falls back to content, so setValue never passes null merely
        // because the summary is absent.
        val string = if(memoryTypeValue == null || memoryTypeValue == REWRITE_MEMORY_TYPE_ORIGIN || summary == null) {
            content
        } else {
            summary
        }
        return super.setValue(string, metaData)
    }
    }
