/*
 * Caches question-answer results in the "aicache" table, keyed by queryString, and stores each
 * list field as comma-joined text. Rows are soft-invalidated by setting valid to 1 and are
 * physically removed only by deleteCache. getAllCache and getCacheCount see only rows with valid =
 * 0, while getCache returns a row whatever its flag. On first access to the object, a background
 * task marks rows not visited within the configured number of days as invalid, then deletes every
 * invalidated row.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.content.ContentValues
import android.database.Cursor
import com.oplus.oss.common.thread.BackgroundExecutor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.indexengine.event.IndexEventDbHelper

object QACacheManager {

    private const val TAG = "QACacheManager"

    private val dbHelper = IndexEventDbHelper()
    /**
     * The subquery selects every queryString in the table, so an update using this clause touches
     * all rows. clearCache relies on that to invalidate everything.
     */
    private const val SQL_UPDATE_WHERE_QUERY_STRING = "queryString IN (SELECT queryString FROM aicache)"
    private const val SQL_DELETE_VALID_NO = "valid = ?"
    private const val SQL_WHERE_QUERY_STRING = "queryString = ?"
    /**
     * Days converted to milliseconds; the 24L literal keeps the product a Long. Example: 7 days
     * gives 7*24*60*60*1000 = 604,800,000 ms. It is lazy, so the config is read only when cleanup
     * first needs it.
     */
    private val keepTimeMs: Long by lazy {
        OSSConfig.getInstance().getAiSearchMaxQACacheDays() * 24L * 60 * 60 * 1000
    }
    /**
     * Runs on first access to the object, off the calling thread, so the cleanup can still be
     * running while callers already read or write the cache.
     */
    init {
        BackgroundExecutor.execute {
            QACacheManager.clearExceedTimeCache()
        }
    }

    /**
     * Empty lists become empty strings, which the readers turn back into empty lists.
     */
    private  fun getContentValues(data: QAResultData):ContentValues{
        val contentValues = ContentValues().apply {
            put("queryString", data.query)
            put("resource", data.resources.joinToString(","))
            put("docId", data.docIds.joinToString(","))
            put("chunkID", data.chunkIDs.joinToString(","))
            put("content", data.content)
            put("lastVisit", data.lastVisit)
            // Writing 0 makes the row live again, so re-adding a query that was invalidated
            // revives it.
            put("valid", 0)
        }
        return contentValues
    }

    fun addCache(data: QAResultData){
        val contentValues = getContentValues(data)
        // Works as an upsert: it updates the row for this query first and falls back to an insert
        // only when no row matched.
        var result = dbHelper.writableDatabase.update(
            "aicache",
            contentValues,
            SQL_WHERE_QUERY_STRING,
            arrayOf(data.query)
        ).toLong()
        DmpLog.info(TAG, "addCache update: $result")
        if(result == 0L){
            // SQLiteDatabase.insert returns the new row id, or -1 on failure.
            result = dbHelper.writableDatabase.insert("aicache", null, contentValues)
            DmpLog.info(TAG, "addCache insert: $result")
        }
    }

    /**
     * Only flags rows; they stay on disk until deleteCache runs. Returns true when at least one
     * row changed.
     */
    fun clearCache():Boolean{
        val contentValues = ContentValues().apply {
            put("valid", 1)
        }
        val result = dbHelper.writableDatabase.update(
            "aicache",
            contentValues,
            SQL_UPDATE_WHERE_QUERY_STRING,
            null
        )
        DmpLog.info(TAG, "clearCache update: $result")
        return result > 0
    }

    fun clearExceedTimeCache(){
        // Rows whose lastVisit is strictly below this cutoff count as expired.
        val time = System.currentTimeMillis() - keepTimeMs
        val cursor: Cursor = dbHelper.readableDatabase.query(
            "aicache",
            arrayOf("queryString"),
            "lastVisit <? ",
            arrayOf(time.toString()),
            null, null, null
        )
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val queryString = cursor.getString(cursor.getColumnIndexOrThrow("queryString"))
                    // Each expired row is flagged one at a time while the cursor is still open.
                    invalidateDBCache(queryString)
                } while (cursor.moveToNext())
            }
        }
        // The deleteCache call inside the log text is what purges the rows. This includes rows
        // flagged earlier by clearCache or invalidateDBCache, not just the expired ones.
        DmpLog.info(TAG, "clearExceedTimeCache ${deleteCache()} time: ${time}")
    }

    /**
     * Removes every row flagged valid = 1 and returns how many were deleted.
     */
    fun deleteCache():Int{
        val result = dbHelper.writableDatabase.delete(
            "aicache",
            SQL_DELETE_VALID_NO,
            arrayOf("1")
        )
        DmpLog.info(TAG, "deleteCache update: $result")
        return result
    }


    fun getAllCache():MutableList<QAResultData>{
        val allQADataList = mutableListOf<QAResultData>()
        val cursor: Cursor = dbHelper.readableDatabase.rawQuery("SELECT * FROM aicache WHERE valid = 0", null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val queryString = cursor.getString(cursor.getColumnIndexOrThrow("queryString"))
                    val resourcesRaw = cursor.getString(cursor.getColumnIndexOrThrow("resource"))
                    val docIdsRaw = cursor.getString(cursor.getColumnIndexOrThrow("docId"))
                    val chunkIdsRaw = cursor.getString(cursor.getColumnIndexOrThrow("chunkID"))
                    val content = cursor.getString(cursor.getColumnIndexOrThrow("content"))
                    val timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastVisit"))

                    // The empty check is needed because "".split(",") yields [""] rather than an
                    // empty list.
                    val resource = if (resourcesRaw.isEmpty()) emptyList() else resourcesRaw.split(",")
                    val docIds = if (docIdsRaw.isEmpty()) emptyList() else docIdsRaw.split(",")
                    val chunkIDs = if (chunkIdsRaw.isEmpty()) emptyList() else chunkIdsRaw.split(",")
                    allQADataList.add(QAResultData(timeStamp, queryString, resource, docIds, chunkIDs, content)) // 添加到结果列表
                } while (cursor.moveToNext())
            }
        }
        return allQADataList
    }

    /**
     * First is the row for the query, even if invalidated, or null if none exists. Second is its
     * valid flag, or -1 when no row exists. Only the first matching row is read.
     */
    fun getCache(query: String): Pair<QAResultData?,Int>{
        val cursor: Cursor = dbHelper.readableDatabase.query(
            "aicache",
            null,
            SQL_WHERE_QUERY_STRING,
            arrayOf(query),
            null, null, null
        )
        var resultData: QAResultData? = null
        var valid = -1
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                val queryString = cursor.getString(cursor.getColumnIndexOrThrow("queryString"))
                val resourcesRaw = cursor.getString(cursor.getColumnIndexOrThrow("resource"))
                val docIdsRaw = cursor.getString(cursor.getColumnIndexOrThrow("docId"))
                val chunkIdsRaw = cursor.getString(cursor.getColumnIndexOrThrow("chunkID"))
                val content = cursor.getString(cursor.getColumnIndexOrThrow("content"))
                val timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastVisit"))
                valid = cursor.getInt(cursor.getColumnIndexOrThrow("valid"))

                val resource = if (resourcesRaw.isEmpty()) emptyList() else resourcesRaw.split(",")
                val docIds = if (docIdsRaw.isEmpty()) emptyList() else docIdsRaw.split(",")
                val chunkIDs = if (chunkIdsRaw.isEmpty()) emptyList() else chunkIdsRaw.split(",")
                resultData = QAResultData(timeStamp, queryString, resource, docIds, chunkIDs, content)
            }
        }
        return Pair(resultData, valid)
    }


    fun getCacheCount():Int{
        val cursor: Cursor = dbHelper.readableDatabase.rawQuery("SELECT COUNT(*) FROM aicache where valid = 0", null)
        return cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                // COUNT(*) always yields one row, so the -1 branch covers only a cursor with no
                // rows.
                cursor.getInt(0)
            } else {
                -1
            }
        }
    }
    /**
     * Returns true only when exactly one row was flagged.
     */
    fun invalidateDBCache(query: String):Boolean{
        val contentValues = ContentValues().apply {
            put("valid", 1)
        }


        val result = dbHelper.writableDatabase.update(
            "aicache",
            contentValues,
            SQL_WHERE_QUERY_STRING,
            arrayOf(query)
        )

        return result == 1
    }
    /**
     * Refreshing lastVisit keeps the row from expiring in clearExceedTimeCache. Returns true only
     * when exactly one row changed.
     */
    fun updateTouchCacheTime(query: String):Boolean{
        val contentValues = ContentValues().apply {
            put("lastVisit", System.currentTimeMillis())
        }
        val result = dbHelper.writableDatabase.update(
            "aicache",
            contentValues,
            SQL_WHERE_QUERY_STRING,
            arrayOf(query)
        )
        return result == 1
    }

}
