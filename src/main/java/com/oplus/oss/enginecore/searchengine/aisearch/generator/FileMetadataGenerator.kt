/*
 * Turns one search-index cursor row into file metadata plus content for either local or request
 * output, or returns null to drop the row. generateData reads the columns and, for the "file"
 * resource, drops rows whose path is empty or absent on disk. It then fills empty content from a
 * stored chunk or from the title. Metadata is built through the overridable createFileMetaData,
 * and both pieces go to the base class's createLocalData or createRequestData.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.common.system.SystemProps
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.FileMetaData
import java.io.File

open class FileMetadataGenerator(resource: String, isDataMask: Boolean) :
    BaseLlmMetadataGenerator(resource, isDataMask) {
    @SuppressLint("Range")
    override fun generateData(resource: String, cursor: Cursor, isLocal: Boolean): Any? {
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val assetId = cursor.getString(cursor.getColumnIndex("assetID"))
        val textReview = readTextReviewResult(cursor)
        val tileColumnIndex = cursor.getColumnIndex("title")
        val contentColumnIndex = cursor.getColumnIndex("content")
        val lastModifiedColumnIndex = cursor.getColumnIndex("lastModified")
        val chunkIdColumnIndex = cursor.getColumnIndex("chunkID")
        val sourceTypeColumnIndex = cursor.getColumnIndex("sourceType")
        val absolutePathColumnIndex = cursor.getColumnIndex("absolutePath")
        // Optional columns fall back when absent (index -1): title, content, source type and path
        // become an empty string, and chunk ID becomes null.
        val title = if (tileColumnIndex != -1) cursor.getString(tileColumnIndex) else ""
        var content = if (contentColumnIndex != -1) cursor.getString(contentColumnIndex) else ""
        // A missing lastModified column still passes an empty string through the formatter instead
        // of skipping it.
        val lastModified =
            TimeUtils.formatMillisString(if (lastModifiedColumnIndex != -1) cursor.getString(lastModifiedColumnIndex) else "")
        var chunkId = if (chunkIdColumnIndex != -1) cursor.getString(chunkIdColumnIndex) else null
        val sourceType = if (sourceTypeColumnIndex != -1) cursor.getString(sourceTypeColumnIndex) else ""
        val absolutePath = if (absolutePathColumnIndex != -1) cursor.getString(absolutePathColumnIndex) else ""
        val isSourceAssistAIFlagged = StringMatchUtils.isSourceTypeFlagged(sourceType)
        if ("file" == resource) {
            // the existence check is skipped on debug builds with index disabled
            if (absolutePath.isNullOrEmpty() || (!(DmpLog.isApkInDebug() && SystemProps.getBoolean(
                    "debug.dmp.index.disable",
                    false
                )) && !File(absolutePath).exists())
            ) {
                DmpLog.info(TAG, "File ${DmpLog.sanitize(absolutePath)} is not exist, skip it")
                return null
            }
        }
        // Content counts as present when the row has text or the source type is flagged. A flagged
        // row with empty content therefore skips the chunk lookup and ends up with the title as
        // its content.
        val contentExist = !content.isNullOrEmpty() || (isSourceAssistAIFlagged ?: false)
        if (!contentExist) {
            // The chunk pair supplies both the text and its chunk ID, replacing any chunk ID read
            // from the row. With no pair, the text becomes empty and the chunk ID null, so the
            // title fallback below applies.
            val contentChunk = getChunkPair(resource, docId.toInt())
            content = contentChunk?.second ?: ""
            chunkId = contentChunk?.first?.toString()
        }
        if (content.isEmpty()) content = title

        val finalSourceType: String? = StringMatchUtils.getSourceTypeName(sourceType)
        // The metadata carries the assetID column as its document ID, while docID still keys the
        // local or request data built below.
        val finalDocId = assetId
        val metaData = createFileMetaData(
            chunkId,
            finalDocId,
            title,
            lastModified,
            finalSourceType,
            cursor,
            isLocal
        )
        return if (isLocal) {
            createLocalData(
                docId,
                content,
                metaData,
                cursor,
                isSourceAssistAIFlagged,
                textReview
            )
        } else {
            createRequestData(
                docId,
                content,
                metaData,
                isSourceAssistAIFlagged,
                textReview
            )
        }
    }

    /**
     * Open so subclasses can return other metadata. This version ignores the cursor and isLocal
     * and turns null strings into empty ones.
     */
    open fun createFileMetaData(chunkId: String?,
                                docId: String?,
                                fileName: String,
                                lastModified: String?,
                                sourceType: String?,
                                cursor: Cursor,
                                isLocal: Boolean
    ): Any {
        return FileMetaData(
            chunkId.orEmpty(),
            docId.orEmpty(),
            fileName,
            lastModified.orEmpty(),
            sourceType.orEmpty(),
        )
    }

    companion object {
        private const val TAG = "FileMetadataGenerator"
    }
}
