/*
 * Persists per-resource index change counters (clear timestamp, meta document count and deleted
 * document count) in the index_cache table through one shared IndexEventDbHelper. storeIndexChange
 * upserts a row keyed by resourceId: it updates first and inserts only when no row matched.
 * loadIndexChange reads every row back as resource id and IndexChangeInfo pairs, and clearAllData
 * empties the table.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.content.ContentValues
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.indexengine.event.IndexEventDbHelper

object IndexChangeCacheManager {
    private val TAG = "IndexChangeCacheManager"

    private val SQL_WHERE_RESOURCE_ID = "resourceId =? "

    private val dbHelper = IndexEventDbHelper()

    fun storeIndexChange(resId: Int, indexInfo: PageCache.IndexChangeInfo) {
        val values = getContentValues(indexInfo)
        values.put("resourceId", resId)
        // The update is tried first so a resource keeps a single row. A second store for the same
        // resId overwrites the counters.
        val count = dbHelper.writableDatabase.update(
            "index_cache",
            values, SQL_WHERE_RESOURCE_ID,
            arrayOf(resId.toString())
        )
        DmpLog.info(TAG, "storeIndexChange update: " + count)
        // A zero count means no row exists for this resId yet. The insert result is logged: the
        // row id, or -1 when SQLiteDatabase.insert fails.
        if (count == 0) {
            DmpLog.info(
                TAG,
                "storeIndexChange insert: " + dbHelper.writableDatabase.insert("index_cache", null, values)
            )
        }
    }

    fun loadIndexChange(): MutableList<Pair<Int, PageCache.IndexChangeInfo>> {
        val results = mutableListOf<Pair<Int, PageCache.IndexChangeInfo>>()
        val db = dbHelper.readableDatabase
        // All rows and all columns are read in no specified order.
        val cursor = db.query(
            "index_cache",
            null, null, null, null, null, null
        )
        DmpLog.info(TAG, "loadIndexChange : " + cursor.count)
        // use closes the cursor even if a column lookup throws. An empty table yields an empty
        // list.
        cursor.use {
            if (it.moveToFirst()) {
                do {
                    val resId =
                        it.getInt(it.getColumnIndexOrThrow("resourceId"))
                    val metaChange =
                        it.getInt(it.getColumnIndexOrThrow("metaDocNum"))
                    val deletedChange =
                        it.getInt(it.getColumnIndexOrThrow("deletedDocNum"))
                    val clearTimeStamp =
                        it.getLong(it.getColumnIndexOrThrow("clearTimeStamp"))
                    // The constructor takes clearTimeStamp, deletedDocNum, metaDocNum in that
                    // order, which differs from the order the columns are read.
                    results.add(
                        Pair(
                            resId,
                            PageCache.IndexChangeInfo(clearTimeStamp, deletedChange, metaChange)
                        )
                    )
                } while (it.moveToNext())
            }
        }

        return results
    }

    /**
     * resourceId is not set here; storeIndexChange adds it afterwards.
     */
    private fun getContentValues(data: PageCache.IndexChangeInfo): ContentValues {
        return ContentValues().apply {
            put("clearTimeStamp", data.clearTimeStamp)
            put("metaDocNum", data.metaDocNum)
            put("deletedDocNum", data.deletedDocNum)
        }
    }

    fun clearAllData() {
        // A null where clause deletes every row, and the number removed is logged.
        val count = dbHelper.writableDatabase.delete("index_cache", null, null)
        DmpLog.info(TAG, "clear table: " + count)
    }
}
