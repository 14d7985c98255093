package com.oplus.persona.business.engine.digcardinfo.processor.collector

import android.database.Cursor
import android.util.Base64
import android.util.Log
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.ability.dataadapt.dmp.data.TagNames
import com.oplus.persona.common.log.PsnLog

object CardDataminingDataCollector {

    private const val TAG = "CardDataminingDataCollector"

    /**
     * Query images from gallery DMP database with the current configuration
     *
     * @param lastDocId document ID to start querying from
     * @param limitNum maximum number of images to return
     * @param extra additional columns to include in the query
     * @return list of query results as maps of column names to values
     */
    private fun queryDmpRows(
        lastDocId: Long,
        limitNum: Int?,
        extra: Array<String>?
    ): List<MutableMap<String, String>> {
        // Extra columns go after the standard tags. A name already in allTags appears twice in the
        // projection and collapses to one map key.
        val projection = extra?.let{ TagNames.allTags.plus(it) } ?: TagNames.allTags
        // The first argument fills docID>?. The rest fill the three LIKE placeholders in order, so
        // localizedTags must hold exactly three values.
        val selectionArgs = arrayOf(lastDocId.toString()) + TagNames.localizedTags
        // The limit travels inside the sort order string, e.g. limitNum 50 gives "docID ASC LIMIT
        // 50". Ascending docID with a strict docID>? lets a caller page by passing the largest
        // docID it has already seen.
        val sortOrder = if (limitNum != null) "docID ASC LIMIT $limitNum" else "docID ASC"

        PsnLog.instance.debug(
            "DataminingDataCollector",
            "projection=${projection.contentToString()}, " +
                    "selection=docID>? AND (tagsCom LIKE ? OR tagsCom  LIKE ? OR tagsCom  LIKE ?) AND valid = 1," +
                    "selectionArgs=${selectionArgs.contentToString()}, " +
                    "sortOrder=$sortOrder, limitNum=$limitNum"
        )
        val cursor = DmpDataWrapper.query(
            "gallery",
            projection,
            "docID>? AND (tagsCom LIKE ? OR tagsCom  LIKE ? OR tagsCom  LIKE ?) AND valid = 1",
            selectionArgs,
            sortOrder
        )

        return cursor?.processCursor(projection) ?: run {
            PsnLog.instance.debug("Dmp", "process cursor null")
            emptyList()
        }
    }

    /**
     * Turns each row into a map from column name to its value as text. Integers become decimal
     * strings and floats use Double.toString.
     */
    private fun Cursor.processCursor(projection: Array<String>): MutableList<MutableMap<String, String>> {
        PsnLog.instance.debug("DataminingDataCollector", "process cursor")
        val results = mutableListOf<MutableMap<String, String>>()
        val index = IntArray(projection.size) { -1 }
        try {
            // getColumnIndexOrThrow throws if any projected column is absent. The catch below then
            // leaves the result empty.
            projection.forEachIndexed { i, col ->
                index[i] = this.getColumnIndexOrThrow(col)
            }
            while (this.moveToNext()) {
                val rowData = HashMap<String, String>()
                index.forEachIndexed { i, idx ->
                    when (this.getType(idx)) {
                        // NULL is stored as "" so every row carries every projected key.
                        Cursor.FIELD_TYPE_NULL -> rowData[projection[i]] = ""
                        Cursor.FIELD_TYPE_INTEGER -> rowData[projection[i]] = this.getLong(idx).toString()
                        Cursor.FIELD_TYPE_FLOAT -> rowData[projection[i]] = this.getDouble(idx).toString()
                        Cursor.FIELD_TYPE_STRING -> rowData[projection[i]] = this.getString(idx)
                        Cursor.FIELD_TYPE_BLOB -> rowData[projection[i]] = Base64.encodeToString(this.getBlob(idx), Base64.NO_WRAP)
                        else -> error("unknown cursor type:$this.getType(value)")
                    }
                }
                results.add(rowData)
            }
        } catch (e: Exception) {
            // An error partway through keeps the rows already added, so the returned list may be
            // partial rather than empty.
            Log.e("Dmp", e.message, e)
        } finally {
            // The cursor is closed on every path and is never handed back to the caller.
            this.close()
        }
        return results
    }


    /**
     * Fetch data according to resource type
     * @param resourceType Resource type
     * @param extra Column names that the caller needs to expand
     * @param limitNum The actual number of data returned, if = null, return all data
     * @return List of data maps (formatted as key-value pairs)
     */
    fun queryByResource(
        lastDocId: Long = 0,
        resourceType: String,
        extra: Array<String>?,
        limitNum: Int?
    ): List<MutableMap<String, String>> {
        // Every resource type runs the same gallery query, so resourceType does not change the
        // result.
        val queryRet = when (resourceType) {
            "gallery" -> {
                queryDmpRows(lastDocId,limitNum, extra)
            }
            else -> {
                queryDmpRows(lastDocId,limitNum, extra)
            }
        }
        PsnLog.instance.debug(TAG, "query ret size:${queryRet.size}")
        return queryRet
    }


}
