/*
 * Chunk processor for the "settings" index. On write it swaps the description for an enhanced text
 * from ChunkExtConfig. It looks that text up first by title pair, then by key reference, and falls
 * back to the description. The result is one unsplit TextChunk, or null when every source is
 * empty. On read it takes the chunk's attribute from the chunk info table, and uses the
 * MetaInfoGetter processor when that yields "".
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.chunk.ChunkExtConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.utils.splitter.TextChunk

private const val TAG = "SettingsConverter"

class SettingsEnhancedConverter : IChunkSetter, IChunkGetter {

    companion object {
        const val SETTINGS_SCREEN_TITLE: String = "screen_title"
        const val SETTINGS_NORMAL_TITLE: String = "data_title_normalized"
        const val SETTINGS_DATA_KEY_REFERENCE: String = "data_key_reference"
        const val METAINFO_GETTER: String = "MetaInfoGetter"
    }

    override fun setValue(description: String?, record: DataRecord?) : Any? {

        // 从记录中提取正规化的标题、屏幕标题和key引用


        val indexConfig = ConfigManager.getInstance().getIndexConfig("settings")
        val normalFieldId = indexConfig.getStoreFieldId(SETTINGS_NORMAL_TITLE)
        val screenFiledId = indexConfig.getStoreFieldId(SETTINGS_SCREEN_TITLE)
        val keyReferenceFieldId = indexConfig.getStoreFieldId(SETTINGS_DATA_KEY_REFERENCE)

        // A missing record or field becomes "nan". For example, "Bluetooth" with no screen title
        // gives the lookup key "bluetooth,nan".
        var normalizedTitle = record?.getFieldValue(normalFieldId.toShort())?:"nan"
        var screenTitle = record?.getFieldValue(screenFiledId.toShort())?:"nan"
        val dataKeyReference = record?.getFieldValue(keyReferenceFieldId.toShort())?:null

        val index =  "${normalizedTitle},${screenTitle}"
        // The title-pair key is lowercased before lookup; the key reference below is used as it
        // is.
        val chunkValue = ChunkExtConfig.getSettingsExtByTitle()[index.lowercase()]?.newDesc
        var newcontent: String? = chunkValue
        if(newcontent.isNullOrEmpty()){
            // The key reference is tried only if the title lookup gave nothing and the reference
            // is a String.
            if (dataKeyReference is String){
                val ref_content = ChunkExtConfig.getSettingsExtByKeyRef()[dataKeyReference]?.newDesc
                newcontent = ref_content
            }
        }
        if(newcontent.isNullOrEmpty()){
            newcontent = description
        }
        if(newcontent.isNullOrEmpty()){
            // Returns null, not an empty list, when the config and the description all give
            // nothing.
            return null;
        }

        //Settings updated content

        return mutableListOf<TextChunk>(TextChunk(newcontent, -1, -1))


    }


    override fun getValue(fieldConfig: ChunkOnFieldConfig, resID: Int, docID: Int, chunkID: Int): String {
        var fieldValue: String = "";
        // Unlike MetaInfoGetter, this reads fieldType from the chunk field config, not from the
        // store field config.
        when(fieldConfig.fieldType) {
            0 -> {  //from chunkInfo table
                val chunkItem = ChunkInfoTableAdapter.getChunkById(resID, chunkID)
                // The attribute is turned into text with toString; a missing chunk or attribute
                // gives "".
                fieldValue = chunkItem?.getAttribute(fieldConfig.field.toShort())?.toString() ?: ""
            }
            else -> {
                DmpLog.debug(TAG, "No value to get for field: $fieldConfig")
            }
        }

        // An empty result for any reason, including an attribute whose text is empty, triggers the
        // fallback.
        if (fieldValue.isEmpty()) {
            fieldValue = ChunkOnFieldConfig.getGetProcessor(SettingsEnhancedConverter.METAINFO_GETTER)
                    .getValue(fieldConfig, resID, docID, chunkID)
        }
        return fieldValue
    }
}
