/*
 * Keeps one thumbnail uri per document in the thumbnail table of the database chosen on each call;
 * the object holds no database state of its own. Inserted rows are marked valid, and reads return
 * only valid rows. When no uri is found for a database whose resource setting is "file",
 * getThumbnailUri queues the document for regeneration through ThumbnailWorker. Uris of invalid
 * rows can be listed, and those rows can then be deleted.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.annotation.SuppressLint
import android.content.ContentValues
import android.net.Uri

import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

object ThumbnailTableAdapter{
    /**
     * Exposes the object itself as a static field for Java callers.
     */
    @JvmField
    val instance = this

    private const val TAG = "ThumbnailTableAdapter"

    /**
     * 插入每张图片的缩略图uri
     * @param docId 文档id
     * @param thumbnailUri 生成缩略路径
     */
    @JvmStatic
    fun insertThumbnail(databaseId: Int,docId: Int, thumbnailUri: Uri) {
        val value = ContentValues().apply {
            put("docId", docId)
            put("uri", thumbnailUri.toString())
            // A new or replaced row is always stored as valid 1.
            put("valid",1)
        }

        // No selection is passed, unlike the docId key used by the theme table.
        TableAdapter.insertOrUpdate(
            databaseId,
            "thumbnail",
            value,
            null,
            null
        )
    }

    /**
     * 删除数据库中全部的thumbnail
     */
    fun clearThumbnails(databaseId: Int) {
        TableAdapter.delete(
            databaseId,
            "thumbnail",
            null,
            null
        )
    }

    /**
     * 清理无效的缩略图数据
     */
    @JvmStatic
    fun deleteInvalidThumbnails(databaseId: Int) {
        TableAdapter.delete(
            databaseId,
            "thumbnail",
            "valid=?",
            arrayOf("0")
        )
    }

    /**
     * 根据id同步获取缩略图路径
     * @param docId 文档id
     */
    @JvmStatic
    @SuppressLint("Range")
    fun getThumbnailUri(databaseId: Int,docId: Int): String {
        var uri = ""
        try {
            val whereArgs = arrayOf(docId.toString())
            DatabaseHelper.getHelper(databaseId).getReadableDb().query(
                "thumbnail",
                arrayOf("uri"),
                "docId=? and valid= 1",
                whereArgs,
                null,
                null,
                null
            ).use { cursor ->
                uri = if (cursor.moveToFirst()) {
                    // Only the first matching row is used.
                    cursor.getString(cursor.getColumnIndex("uri"))
                } else {
                    ""
                }
            }
        } catch (e: Exception) {
            // On error the uri stays empty, so the repair step below still runs.
            DmpLog.errorWithThrowable(TAG, "Get thumbnail error", e)
        }
        // thumbnail repair process will be performed when uri is empty.
        if (uri == "" && ConfigManager.getInstance().getResource(databaseId) == "file") {
            // The empty string is still returned right away; this call does not wait for the
            // repair.
            ThumbnailWorker.addForcedDocId(databaseId, docId)
        }
        return uri
    }

    /**
     * 从缩略图表获取无效缩略图的uri
     */
    @SuppressLint("Range")
    fun getInvalidUris(databaseId: Int): List<String> {
        return try {
            val whereArgs = arrayOf("0")
            val uriList = mutableListOf<String>()
            DatabaseHelper.getHelper(databaseId).getReadableDb().query(
                    "thumbnail",
                    arrayOf("uri"),
                    "valid=?",
                    whereArgs,
                    null,
                    null,
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val uri = cursor.getString(cursor.getColumnIndex("uri"))
                        uriList.add(uri)
                    }
                }
            uriList
        } catch (e: Exception) {
            // Unlike the other reads, a failure here is not swallowed but is rethrown wrapped with
            // code 5047.
            throw DatabaseReadWriteException(e, 5047)
        }
    }
}
