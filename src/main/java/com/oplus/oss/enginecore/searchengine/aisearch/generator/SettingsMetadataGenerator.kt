/*
 * Builds a SettingMetaData record for one settings row by combining its breadcrumb path and title
 * into one display path. The description comes from the cursor's desc column when that is
 * non-empty. Otherwise loadDescription reads the desc-configured attribute of the document's first
 * stored chunk. Rows where both path and title are empty are logged and produce null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.SettingMetaData
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

/**
 * ai搜中settings生成
 **/
class SettingsMetadataGenerator(
    resource: String,
    isDataMask: Boolean,
) : BaseLlmMetadataGenerator(resource, isDataMask) {
    /**
     * settings数据
     */
    @SuppressLint("Range")
    override fun generateData(
        resource: String,
        cursor: Cursor,
        isLocal: Boolean,
    ): Any? {
        // docID and sourceType are read without a -1 check, so the cursor must contain both
        // columns.
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val sourceTypeFlag = cursor.getString(cursor.getColumnIndex("sourceType"))
        val resultType = readTextReviewResult(cursor)

        // 安全获取列索引
        val titleIdx = cursor.getColumnIndex("data_title")
        // A missing title or path column gives index -1 and is handled below.
        val pathIdx = cursor.getColumnIndex("breadCrumbs")
        // 获取描述Desc
        var descStr: String? = ""
        // 优先从游标直接取
        val descIdx = cursor.getColumnIndex("desc")
        // A NULL desc cell gives null, and the chunk fallback below catches it like an empty
        // string.
        if (descIdx != -1) {
            descStr = cursor.getString(descIdx)
        }
        // An absent column gives "", while a NULL cell gives null; the when below treats both as
        // empty.
        val tempTitle = if (titleIdx != -1) cursor.getString(titleIdx) else ""
        val tempPath = if (pathIdx != -1) cursor.getString(pathIdx) else ""
        // 如果游标里拿不到，才去查分块索引
        if (descStr.isNullOrEmpty()) {
            // docID must parse as an Int. A failed chunk lookup leaves the description as "".
            descStr = loadDescription(resource, docId.toInt()) ?: ""
        }

        // If both are present and differ, e.g. path "A>B" and title "C", the result is "A->B->C"
        // with every ">" rewritten. Equal values keep the path alone, and when only one is
        // present, that one is used.
        val fullpath =
            when {
                tempPath.isNullOrEmpty() && tempTitle.isNullOrEmpty() -> {
                    ""
                }

                !tempPath.isNullOrEmpty() && !tempTitle.isNullOrEmpty() -> {
                    if (tempTitle != tempPath) {
                        "$tempPath>$tempTitle".replace(">", "->")
                    } else {
                        DmpLog.info(TAG, "title equals path ,fullpath set path")
                        tempPath
                    }
                }

                tempPath.isNullOrEmpty() -> {
                    DmpLog.info(TAG, "path is null or empty,fullpath set title")
                    tempTitle
                }

                else -> {
                    DmpLog.info(TAG, "title is null or empty,fullpath set path")
                    tempPath
                }
            }

        // Only a non-empty combined path leads to building metadata.
        if (fullpath.isNotEmpty()) {
            val metaData =
                SettingMetaData(
                    fullpath,
                    descStr,
                    StringMatchUtils.getSourceTypeName(sourceTypeFlag) ?: "",
                )
            // 路径包含该标记时跳过该条设置数据
            if (tempPath.contains(""))
                return null
            return if (isLocal) {
                createLocalData(docId, tempTitle, metaData, cursor, null, resultType)
            } else {
                createRequestData(docId, tempTitle, metaData, null, resultType)
            }
        }
        // The fallthrough is reached only when both path and title are empty.
        DmpLog.info(TAG, "path and title is null or empty,this data need fix")
        return null
    }

    private fun loadDescription(
        resourceName: String,
        docId: Int,
    ): String? {
        // The chunk table and the chunk config are both keyed by this resource id.
        val resourceId = ConfigManager.getInstance().getResourceId(resourceName)
        val chunkList =
            ChunkInfoTableAdapter.getChunksByDocId(
                resourceId,
                docId,
            )
        // Only the first chunk of the document is consulted. An empty or null list gives null.
        return if (!chunkList.isNullOrEmpty()) {
            val chunkMeta = chunkList[0]
            var chunkOnFieldConfig: ChunkOnFieldConfig? = null
            val chunkConfig =
                ConfigManager.getInstance().getChunkconfig(
                    resourceId,
                )
            // Without a chunk config for the resource, no field mapping exists and the result is
            // null.
            if (chunkConfig != null) {
                chunkOnFieldConfig =
                    chunkConfig.getChunkOnFieldConfig(
                        "desc",
                    )
            }
            if (chunkOnFieldConfig != null) {
                // The configured field number, converted to Short, is the attribute key. A
                // non-String attribute value yields null.
                val value = chunkMeta.getAttribute(chunkOnFieldConfig.field.toShort())
                if (value is String) {
                    value
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    companion object {
        /**
         * Log tag for the path-selection messages.
         */
        private const val TAG = "SettingsMetadataGenerator"
    }
}
