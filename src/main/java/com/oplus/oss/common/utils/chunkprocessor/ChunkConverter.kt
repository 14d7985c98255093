/*
 * Splits text into chunks when a field is stored, and rebuilds one chunk's text when it is read.
 * setValue passes the value to splitChunk, which uses the RecursiveCharacterTextSplitter. getValue
 * checks the field configs and reads the document's first meta record as the full text. It then
 * loads the entry for chunkID and passes both to getContentFromMetaData. That method either cuts
 * the full text by a 4-byte start/end range or returns text stored directly in the chunk
 * attribute.
 */
package com.oplus.oss.common.utils.chunkprocessor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.InstanceCache
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData
import com.oplus.oss.enginecore.storageengine.item.ProtoItem
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter
import com.oplus.oss.enginecore.storageengine.utils.splitter.TextChunk

private const val TAG = "ChunkOnDefaultConverter"

/**
 * Each offset is an unsigned 16-bit value stored high byte first, so it ranges from 0 to 65535.
 */
private const val BYTE_OFFSET = 8    // 2 bytes store a uint16, shift the high byte by 8 bits

/**
 * Two bytes for the start and two for the end; any bytes after the fourth are ignored.
 */
private const val POS_LEN = 4   // length of position:  4bytes

open class ChunkConverter : IChunkSetter, IChunkGetter {

    @Throws(IllegalAccessException::class)
    private fun splitChunk(originalValue: String?): List<TextChunk> {
        val compTextArray: List<TextChunk>
        if (originalValue.isNullOrEmpty()) {
            compTextArray = mutableListOf<TextChunk>(TextChunk("", -1, -1, ContentType.NULL_TEXT))
        } else {
            // The splitter comes from InstanceCache rather than being built in this method.
            val textSplitter = InstanceCache.getInstance(RecursiveCharacterTextSplitter::class.java)
            compTextArray = textSplitter.splitText(originalValue)
        }
        return compTextArray
    }

    /**
     * Chooses its mode by chunkInfo.assetId. Without an asset id, the attribute under
     * fieldConfig.field holds the chunk's character range in content. With one, that attribute
     * holds the chunk text itself. Every failure path gives "" rather than null.
     */
    fun getContentFromMetaData(content: String?, fieldConfig: ChunkOnFieldConfig, docId: Int, chunkId: Int,
                              chunkInfo: ChunkMetaData): String? {
        if (chunkInfo.assetId == null){
            if (content.isNullOrEmpty()){
                return ""
            }
            // The attribute must be present and be a ByteArray, or this cast throws.
            val posBytes = chunkInfo.getAttribute(fieldConfig.field.toShort()) as ByteArray
            if (posBytes.size < POS_LEN) {
                DmpLog.error(TAG, "pos size is less than 4, it's ${posBytes.size}")
                return ""
            }

            //byte[0]->start.high   byte[1]->start.low  byte[2]->end.high  byte[3]->end.low
            val startOffset = (posBytes[0].toInt() and 0xFF) shl BYTE_OFFSET or (posBytes[1].toInt() and 0xFF)
            var endOffset = (posBytes[2].toInt() and 0xFF) shl BYTE_OFFSET or (posBytes[3].toInt() and 0xFF)
            val maxSize = content.length
            val errorInfo = "Offset exception, reset offset. startOffset = $startOffset " +
                    " endOffset = $endOffset  maxSize = $maxSize   docID = $docId chunkID = $chunkId"
            // Requires start below the content length and below end. Continuing the example with a
            // 100-character content, end is clamped to 100 and substring(10, 100) is returned. A
            // start of 100 or more, or an end at or below start, logs and returns "".
            if (startOffset in 0..<maxSize && startOffset in 0..<endOffset) {
                if (endOffset > maxSize) {
                    DmpLog.error(TAG, errorInfo)
                    endOffset = maxSize
                }
                try {
                    return content.substring(startOffset, endOffset)
                } catch (e: StringIndexOutOfBoundsException) {
                    DmpLog.error(TAG, "get value exception: ${e.message}")
                    // If slicing still fails, the whole content is returned rather than a part of
                    // it.
                    return content
                }
            } else {
                DmpLog.error(TAG, errorInfo)
                return ""
            }
        } else {
            // Asset-id mode: the attribute bytes, decoded as UTF-8, are the chunk text, and
            // content is not used.
            val assetIdBytes = chunkInfo.getAttribute(fieldConfig.field.toShort()) as ByteArray
            return assetIdBytes.toString(Charsets.UTF_8)
        }
    }

    /**
     * 获取特定索引资源的内容
     * 函数通过数据库管理实例获取指定索引资源的记录，并从中提取内容
     *
     * @param fieldConfig 字段配置，包含数据源和字段类型等信息
     * @param resID 索引资源ID，用于定位特定的索引资源
     * @param docID 文档ID，用于定位特定的文档
     * @param chunkID 数据块ID，用于定位特定的数据块
     * @return contentStr 返回索引资源的内容字符串，如果记录为空则返回空字符串
     *
     * 注释解释：
     * - 使用DatabaseManager实例获取数据库中的第一条记录（若存在）
     * - 通过record.getFieldValue()提取记录中的内容
     * - 如果记录为空，函数返回空字符串，确保调用者不会因缺少内容而出现空指针异常
     */
    override fun getValue(fieldConfig: ChunkOnFieldConfig, resID: Int, docID: Int, chunkID: Int): String {
        val dbManager = DatabaseManager.getInstance()
        val indexConfig = ConfigManager.getInstance().getIndexConfig(resID)
        val fieldConfigByStore = indexConfig.getStoreFieldConfig(fieldConfig.source)
        // Only blob fields go on, and only when the store field has type 0 or is named
        // "highlight". Every other combination returns "".
        if ((fieldConfigByStore.fieldType != 0 && fieldConfigByStore.mFieldName != "highlight") ||
            fieldConfig.type != "blob" ){
            DmpLog.debug(TAG, "No value to get for field: $fieldConfig")
            return ""
        }
        // The record is found by document and source only, so every chunk of a document reads the
        // same full text.
        val metaData = dbManager.getFirstMetaRecord(resID, docID, fieldConfig.source) as? ProtoItem
        if (metaData == null) {
            DmpLog.report(TAG , "metaData is null")
            return ""
        }

        var contentStr: String? = null
        var fieldValue: Any? = null

        // 特殊字段highlight
        if (fieldConfigByStore.mFieldName == "highlight") {
            // For highlight, the record's path is used as the text instead of a stored field
            // value.
            fieldValue = metaData.path
        } else {
            fieldValue = metaData.getFieldValue(fieldConfigByStore.field.toShort())

        }

        // A field value that is not a String becomes null. In offset mode this makes
        // getContentFromMetaData return "".
        contentStr = (fieldValue as? String) ?: null

        // With no entry for chunkID, the whole document text is returned instead of a slice.
        val metaInfo = dbManager.getEntryAt(resID, chunkID) ?: run {
            return contentStr ?: ""
        }
        val contentInContentDB = getContentFromMetaData(contentStr, fieldConfig, docID, chunkID, metaInfo)
        return contentInContentDB ?: ""
    }

    @Throws(IllegalAccessException::class)
    override fun setValue(value: String?, record: DataRecord?) : Any {
        return splitChunk(value)
    }
}
