/*
 * Chunk converter for AI memory records that can take its text from a JSON string instead of the
 * source field. When ConfigManager.hasVectorMultilingual() is true, getDataText and setValue parse
 * the record's vectorMultilingual field and use its dataText key. When it is false, both defer to
 * the plain field value or to the base converter. getValue handles only blob chunk fields whose
 * source store field has fieldType 0 or is named highlight, and returns "" for everything else.
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.config.index.StoreFieldConfig
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData
import com.oplus.oss.enginecore.storageengine.item.ProtoItem
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "AimemoryMultilingualChunkConverter"

class AimemoryMultilingualChunkConverter : ChunkConverter() {

    fun getDataText(metaData: ProtoItem, metaInfoField: StoreFieldConfig): String? {
        if (!ConfigManager.hasVectorMultilingual()) {
            // With the feature off, a non-String field value gives null.
            return metaData.getFieldValue(metaInfoField.field.toShort()) as? String
        }
        val mIndexConfig: IndexConfig = ConfigManager.getInstance().getIndexConfig("com.oplus.aimemory#donate_AIMemory")
        val vectorMultilingual = metaData.getFieldValue(
            mIndexConfig.getStoreFieldId("vectorMultilingual").toShort()
        ) as? String
        val isTextField = metaData.getFieldValue(metaInfoField.field.toShort()) is String
        // A missing or blank field gives null, which getValue turns into "".
        if (vectorMultilingual.isNullOrBlank()) {
            DmpLog.report(TAG, "getvalue vectorMultilingual is null")
            return null
        }
        return try {
            val aiDataSetJson = JSONObject(vectorMultilingual)
            // For example, {"dataText":"hello"} yields "hello"; JSON without that key yields "".
            val dataText = aiDataSetJson.optString("dataText", "")
            DmpLog.debug(TAG, "getvalue dataText is ${DmpLog.sanitize(dataText)}")
            dataText
        } catch (e: JSONException) {
            DmpLog.report(TAG, "getvalue vectorMultilingual not is json")
            DmpLog.report(TAG, "getvalue vectorMultilingual is null")
            null
        }
    }

    override fun getValue(
        fieldConfig: ChunkOnFieldConfig,
        resID: Int,
        docID: Int,
        chunkID: Int
    ): String {
        val metaStore: DatabaseManager = DatabaseManager.getInstance()
        val indexConfig: IndexConfig = ConfigManager.getInstance().getIndexConfig(resID)
        val sourceFieldConfig = indexConfig.getStoreFieldConfig(fieldConfig.source)
        val chunkContent = if (sourceFieldConfig.fieldType == 0 || sourceFieldConfig.mFieldName == "highlight") {
            if (fieldConfig.type == "blob") {
                val metaData: ProtoItem? = DatabaseManager.getInstance().getMetaRecord(resID, docID) as? ProtoItem
                if (metaData == null) {
                    DmpLog.report(TAG, "getValue metaData is null")
                    return ""
                }
                val metaContent = if (sourceFieldConfig.mFieldName == "highlight") {
                    // Highlight fields take the record's path as their content, not a field value.
                    metaData.path
                } else {
                    getDataText(metaData, sourceFieldConfig)
                }
                val entry: ChunkMetaData? = metaStore.getEntryAt(resID, chunkID)
                if (entry == null) {
                    // With no chunk entry the whole content is used unsplit.
                    metaContent
                } else {
                    getContentFromMetaData(
                        metaContent,
                        fieldConfig,
                        docID,
                        chunkID,
                        entry
                    )
                }
            } else {
                // A source of the right kind but a non-blob chunk field gives "".
                DmpLog.report(TAG, "No value to get for field: $fieldConfig")
                ""
            }
        } else {
            DmpLog.report(TAG, "No value to get for field: $fieldConfig")
            ""
        }
        // A null from getDataText or getContentFromMetaData ends up as "".
        return chunkContent ?: ""
    }

    @Throws(IllegalAccessException::class)
    override fun setValue(content: String?, metaData: DataRecord?): Any {
        if (!ConfigManager.hasVectorMultilingual()) {
            return super.setValue(content, metaData)
        }
        val mIndexConfig: IndexConfig = ConfigManager.getInstance().getIndexConfig("com.oplus.aimemory#donate_AIMemory")
        // With no record or no field value the text stays empty and no parsing happens.
        var vectorMultilingual: Any = ""
        if (metaData != null) {
            vectorMultilingual = metaData.getFieldValue(mIndexConfig.getStoreFieldId("vectorMultilingual").toShort()) ?: ""
        }
        var dataText = ""
        // toString is used because the stored field value is not known to be a String.
        if (vectorMultilingual.toString().isNotBlank()) {
            try {
                val aiDataSetJson = JSONObject(vectorMultilingual.toString())
                dataText = aiDataSetJson.optString("dataText", "")
                DmpLog.debug(TAG, "setValue dataText is ${DmpLog.sanitize(dataText)}")
                // Whitespace-only dataText is reduced to "" before reaching the base converter.
                if (dataText.isNullOrBlank()) {
                    dataText = ""
                } else {
                    DmpLog.info(TAG, "setValue dataText use vectorMultilingual")
                }
            } catch (e: JSONException) {
                DmpLog.report(TAG, "setValue vectorMultilingual not is json")
            }
        }
        DmpLog.debug(TAG, "setValue dataText result is ${DmpLog.sanitize(dataText)}")
        // With the feature on, the incoming content is not used: the base gets dataText, or ""
        // when the JSON is missing, unparsable or has no usable dataText.
        return super.setValue(dataText, metaData)
    }
}
