/*
 * Builds gallery search results from cursor rows and resolves media IDs against the device's image
 * store. queryMediaIdsByIds filters candidate IDs to those present in MediaStore external images,
 * falling back to the full input list when the query gives no usable column. generateData converts
 * one row into masked OCR content and GalleryMetaData, skipping rows without a path or whose path
 * is not an image. When the cursor is an AISearchSyncCursor, it also records the docID and media
 * ID pair on that cursor after the result is built.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.provider.MediaStore
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.common.utils.file.FileUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.GalleryMetaData
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor

class GalleryMetadataGenerator(
    private val queryId: String,
    resource: String,
    isDataMask: Boolean
) : BaseLlmMetadataGenerator(resource, isDataMask) {

    companion object {
        private const val TAG = "GalleryMetadataRetrieve"
        private const val MEDIA_ID = "_id"
        /**
         * Returns only the IDs MediaStore reports, in cursor order. Null or empty input returns an
         * empty list without querying.
         */
        fun queryMediaIdsByIds(context: Context, ids: List<String>?): List<String> {
            val mediaIds = ArrayList<String>()
            if (ids.isNullOrEmpty()) {
                return mediaIds
            }

            // Builds a selection such as _id IN ('12','34'). Each ID is escaped and quoted by
            // DatabaseUtils, and commas go only between items.
            val selectionBuilder = StringBuilder()
            selectionBuilder.append(MEDIA_ID).append(" IN (")
            for ((index, id) in ids.withIndex()) {
                DatabaseUtils.appendEscapedSQLString(selectionBuilder, id)
                if (index < ids.size - 1) {
                    selectionBuilder.append(",")
                }
            }

            selectionBuilder.append(")")
            val resolver = context.contentResolver
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MEDIA_ID)
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    uri,
                    projection,
                    selectionBuilder.toString(),
                    null,
                    null
                )
                // A null cursor, or one lacking the _id column, returns every input ID unchanged,
                // so callers then treat all IDs as present.
                if (cursor == null || cursor.columnNames?.contains(MEDIA_ID) != true) {
                    mediaIds.addAll(ids)
                    return mediaIds
                }

                while (cursor.moveToNext()) {
                    val columnIndex = cursor.getColumnIndex(MEDIA_ID)
                    // If the column is missing while rows are read, any IDs collected so far are
                    // discarded in favour of the full input list.
                    if (columnIndex == -1) {
                        mediaIds.clear()
                        mediaIds.addAll(ids)
                        break
                    }

                    val id = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                    if (id != null) {
                        mediaIds.add(id)
                    }
                }
            } finally {
                // The finally block closes the cursor on the early return as well as on normal
                // exit.
                cursor?.close()
            }

            return mediaIds
        }

        /**
         * Returns an empty string when the cursor has no media_id column.
         */
        fun getMediaId(cursor: Cursor): String {
            val mediaIdColumnIndex = cursor.getColumnIndex("media_id")
            if (mediaIdColumnIndex != -1) {
                return cursor.getString(mediaIdColumnIndex)
            }
            return ""
        }
    }

    override fun generateData(resource: String, cursor: Cursor, isLocal: Boolean): Any? {
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val textReviewResult = readTextReviewResult(cursor)
        val chunkIdColumnIndex = cursor.getColumnIndex("chunkID")
        val nameColumnIndex = cursor.getColumnIndex("name")
        val ocrColumnIndex = cursor.getColumnIndex("ocrContent")
        val tagColumnIndex = cursor.getColumnIndex("tags")
        val locationColumnIndex = cursor.getColumnIndex("location")
        val timestampColumnIndex = cursor.getColumnIndex("date_modified")
        val pathColumnIndex = cursor.getColumnIndex("path")
        val bucketColumnIndex = cursor.getColumnIndex("bucket_name")
        // Stays empty unless date_modified parses and formats; the empty value is the default time
        // the log messages refer to.
        var timeStamp = ""
        val name = if (nameColumnIndex != -1) cursor.getString(nameColumnIndex) else null
        var ocrStr = if (ocrColumnIndex != -1) cursor.getString(ocrColumnIndex) else null
        val tags = if (tagColumnIndex != -1) cursor.getString(tagColumnIndex) else null
        val location = if (locationColumnIndex != -1) cursor.getString(locationColumnIndex) else null
        val timestampString =
            if (timestampColumnIndex != -1) cursor.getString(timestampColumnIndex) else null
        val path = if (pathColumnIndex != -1) cursor.getString(pathColumnIndex) else null
        val bucket = if (bucketColumnIndex != -1) cursor.getString(bucketColumnIndex) else null
        val chunkId = if (chunkIdColumnIndex != -1) cursor.getString(chunkIdColumnIndex) else null
        try {
            if (timestampString != null) {
                // date_modified is read as seconds and scaled to milliseconds, so 1700000000
                // becomes 1700000000000 before formatting.
                val fileModifiedTime = timestampString.toLong() * 1000
                timeStamp = TimeUtils.formatMillisString(fileModifiedTime.toString()).orEmpty()
            }

            if (timeStamp.isEmpty()) {
                DmpLog.debug(
                    TAG,
                    "gallery ${DmpLog.sanitize(path)} timeStamp " + timestampString + " is not valid,use default time"
                )
            }
        } catch (e: NumberFormatException) {
            // A non-numeric value such as "abc" throws on toLong and leaves the timestamp empty.
            // This case is reported, while an empty formatting result is only debug-logged.
            DmpLog.report(
                TAG,
                "gallery ${DmpLog.sanitize(path)} timeStamp " + timestampString + " is not valid, use default time"
            )
            timeStamp = ""
        }

        // Empty OCR text is filled from the stored chunk for this docID. This runs before the path
        // checks, so the lookup also happens for rows that are skipped afterwards.
        if (ocrStr.isNullOrEmpty()) {
            val contentChunk = getChunkPair(resource, docId.toInt())
            ocrStr = contentChunk?.second.orEmpty()
        }
        // only store exist image
        if (path.isNullOrEmpty()) {
            DmpLog.info(TAG, "gallery ${DmpLog.sanitize(path)} is not exist, skip it")
            return null
        }
        // isImageFile accepts any path whose MIME type contains "image", for example image/jpeg.
        if (!isImageFile(path)) {
            DmpLog.info(TAG, "gallery ${DmpLog.sanitize(path)} is not image, skip it")
            return null
        }
        // Only the OCR text and the name pass through maskInput with this generator's queryId;
        // location, tags, path and bucket are stored as read.
        val content = maskInput(this@GalleryMetadataGenerator.queryId, ocrStr, isLocal)
        val galleryMetaData = GalleryMetaData(
            chunkId.orEmpty(),
            maskInput(this@GalleryMetadataGenerator.queryId, name.orEmpty(), isLocal),
            location.orEmpty(),
            tags.orEmpty(),
            path,
            bucket.orEmpty(),
            timeStamp
        )

        val result = if (isLocal) {
            // Gallery rows pass null in the argument where file rows pass their source-type flag.
            createLocalData(docId, content, galleryMetaData, cursor, null, textReviewResult)
        } else {
            createRequestData(docId, content, galleryMetaData, null, textReviewResult)
        }
        // Only after the result is built is a sync cursor told which media ID this docID came
        // from. A null media_id registers nothing.
        if (cursor is AISearchSyncCursor) {
            val columnIndex = cursor.getColumnIndex("media_id")
            val mediaId = if (cursor.isNull(columnIndex)) {
                null
            } else {
                cursor.getString(columnIndex)
            }
            if (mediaId != null) {
                val id = AISearchSyncCursor.ChunkIdentity(docId, mediaId)
                cursor.addChunkDataId(id)
            }
        }
        return result
    }

    private fun isImageFile(path: String): Boolean {
        val mimeType = FileUtils.getMimeType(path)
        return mimeType.contains("image")
    }
}
