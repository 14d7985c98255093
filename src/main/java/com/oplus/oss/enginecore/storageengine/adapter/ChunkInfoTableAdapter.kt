/*
 * Reads and writes the per-resource chunkinfo and asset SQLite tables, and runs join queries that
 * also touch chunkvector, metainfo and dataRecord. Each function gets the database for a
 * resourceId from DatabaseHelper, then either builds the SQL itself or hands it to TableAdapter.
 * Extra columns configured in ConfigManager's chunk and asset configs are added to inserts and
 * projections. CursorValues converts those values by fieldType, and they are stored as attributes
 * on ChunkMetaData or AssetMetaData. Functions that take lists of ids split them into batches that
 * stay under SQLite's bound-parameter limit. The object keeps no mutable state between calls.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.util.Pair
import android.util.SparseArray
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.enginecore.base.ChunkDock
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData
import com.oplus.oss.enginecore.storageengine.utils.CursorValues
import java.util.LinkedList

internal object ChunkInfoTableAdapter {
    private const val TAG = "ChunkInfoTableAdapter"

    // 这些资源不要求待处理字段非空
    private val donateResources = listOf("com.oplus.aimemory#donate_AIMemory", "com.oplus.aimemory#billsDonate_Bills")

    /**
     * Deletes every row of chunkinfo and every row of asset for the resource, with no filter; rows
     * in chunkvector, metainfo or dataRecord are not touched here.
     */
    fun clearTables(resourceId: Int) {
        // table: chunkinfo
        TableAdapter.delete(resourceId, "chunkinfo", null, null)

        // table: asset
        TableAdapter.delete(resourceId, "asset", null, null)
    }

    /**
     * Builds one chunkinfo row from the fixed ids plus every configured chunk field, then inserts
     * it. Returns true only when the insert yields a row id; a failed insert or a SQLiteException
     * is logged and returns false.
     */
    fun insertChunk(resourceId: Int, data: ChunkMetaData): Boolean {
        val values = ContentValues()
        values.put("chunkID", data.chunkId)
        values.put("docID", data.docId)
        values.put("assetID", data.assetId)

        // 动态字段处理
        val config =
            ConfigManager.getInstance().getChunkconfig(resourceId)
        // Each configured field is read from the chunk by its numeric field id and written under
        // its column name, and CursorValues picks the ContentValues type from fieldType. Without a
        // chunk config, only chunkID, docID and assetID are stored.
        config?.chunkOnConfigs?.let {
            for (configs in it) {
                val fieldName = configs.fieldName
                val fieldValue = data.getAttribute(configs.field.toShort())
                CursorValues.putValue(configs.fieldType, values, fieldName, fieldValue)
            }
        }

        try {
            // SQLiteDatabase.insert returns -1 when the row is not written, so any other value
            // means success.
            if (DatabaseHelper.getHelper(resourceId)
                    .openWritable().insert("chunkinfo", null, values) != -1L
            ) {
                return true
            }
        } catch (e: SQLiteException) {
            DmpLog.error(TAG, "add chunk meta data failed,cause:" + e.message)
            return false
        }
        DmpLog.error(TAG, "insert chunk meta data failed")
        return false
    }

    /**
     * Passes -1 as the fallback to TableAdapter.getLong, so callers can treat -1 as no result; the
     * long is narrowed to Int.
     */
    fun getMaxChunkId(resourceId: Int): Int {
        val sql = "SELECT MAX(chunkID) FROM chunkinfo"
        return TableAdapter.getLong(resourceId, sql, null, (-1).toLong()).toInt()
    }

    /**
     * Same as getMaxChunkId, but over asset.assetID, with -1 as the fallback.
     */
    fun getMaxAssetId(resourceId: Int): Int {
        val sql = "SELECT MAX(assetID) FROM asset"
        return TableAdapter.getLong(resourceId, sql, null, (-1).toLong()).toInt()
    }

    /**
     * 获取指定条件的Asset列表
     */
    fun queryAssets(
        resourceId: Int,
        selection: String,
        selectionArgs: Array<String>,
        maxCount: Int
    ): List<AssetMetaData> {
        // The first three columns are fixed so the loop below can read assetID, uri and type at
        // indices 0, 1 and 2. Configured asset fields follow them and are looked up by name.
        val projection: MutableList<String> = ArrayList()
        projection.add("assetID")
        projection.add("uri")
        projection.add("type")
        val config =
            ConfigManager.getInstance().getAssetConfig(resourceId)
        config?.assetStoreConfig
            ?.forEach { projection.add(it.fieldName) }
        val result: MutableList<AssetMetaData> = ArrayList()
        // Rows come back ordered by assetID and capped at maxCount, which is passed as the LIMIT
        // text.
        DatabaseHelper.getHelper(resourceId)
            .openReadable().query(
                "asset",
                projection.toTypedArray(),
                selection,
                selectionArgs,
                null,
                null,
                "assetID",
                maxCount.toString()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(0)
                    // A NULL uri or type stays null on AssetMetaData instead of being read as a
                    // string or a number.
                    val uri = if (cursor.isNull(1)) null else cursor.getString(1)
                    val type = if (cursor.isNull(2)) null else cursor.getInt(2)
                    val assetMetaData =
                        AssetMetaData(id, uri, type)
                    if (config != null) {
                        config.assetStoreConfig?.forEach {
                            // Configured columns are found by name, so their position in the
                            // projection does not matter; each value is stored as an attribute
                            // under the same field name.
                            val col = cursor.getColumnIndex(it.fieldName)
                            val value = CursorValues.getValue(it.fieldType, cursor, col)
                            assetMetaData.setAttribute(it.fieldName, value)
                        }
                    }
                    result.add(assetMetaData)
                }
            }
        return result
    }

    /**
     * 获取指定条件的chunk列表（参数化查询）
     */
    fun queryChunks(
        resId: Int,
        selection: String?,
        selectionArgs: Array<String>?
    ): List<ChunkMetaData> {
        // Returns an empty list without querying when the resource has no chunk config, no
        // chunkOnConfigs, or no config with a setter.
        val result: MutableList<ChunkMetaData> = ArrayList()
        val config =
            ConfigManager.getInstance().getChunkconfig(resId)
        if (config == null) {
            return result
        }
        val chunkOnConfigs = config.chunkOnConfigs ?: return result
        val sparseArray =
            getFieldNameMap(resId, chunkOnConfigs)
        if (sparseArray.size() == 0) {
            return result
        }
        // Column order is chunkID, then assetID, then the mapped field names in ascending field-id
        // order, since SparseArray keeps its keys sorted. That is why the loop below reads mapped
        // field r from cursor index r + 2.
        val columns: MutableList<String> = ArrayList()
        columns.add("chunkID")
        columns.add("assetID")
        for (i in 0 until sparseArray.size()) {
            columns.add(sparseArray.valueAt(i))
        }
        DatabaseHelper.getHelper(resId)
            .openReadable().query(
                "chunkinfo",
                columns.toTypedArray(),
                selection,
                selectionArgs,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val chunkID = cursor.getInt(cursor.getColumnIndex("chunkID"))
                    val assetCol = cursor.getColumnIndex("assetID")
                    val assetID = if (cursor.isNull(assetCol)) null else cursor.getInt(assetCol)
                    // docID is not selected, so every returned chunk carries -1 as its docId,
                    // while assetID may be null.
                    val metaData = ChunkMetaData(chunkID, -1, assetID)
                    for (r in 0 until sparseArray.size()) {
                        val fieldID = sparseArray.keyAt(r).toShort()
                        // Looks the config up by the list position equal to the field id, so this
                        // relies on each config's field matching its index in chunkOnConfigs.
                        val config1 = chunkOnConfigs[fieldID.toInt()]
                        // Only non-null values become attributes, so fields that are absent stay
                        // unset rather than being stored as null.
                        val value = CursorValues.getValue(config1.fieldType, cursor, r + 2)
                        if (value != null) {
                            metaData.setAttribute(fieldID, value)
                        }
                    }
                    result.add(metaData)
                }
            }
        return result
    }

    // 生成字段映射
    fun getFieldNameMap(resId: Int, configs: List<ChunkOnFieldConfig>):SparseArray<String> {
        // Maps field id to column name only for configs that have a setter, and a repeated field
        // id keeps the last name put. Example: configs with fields 3 and 1 give keys 1 then 3.
        val map = SparseArray<String>()
        for (config in configs) {
            if(config.setter != null) map.put(config.field, config.fieldName)
        }
        return map
    }

    /**
     * Checks the schema first so addChunkInfoTextReview runs only when textReviewResult is
     * missing, and repeated calls do not add the column again.
     */
    fun ensureTextReviewColumn(resId: Int) {
        if (TableAdapter.columnExists(
                resId,
                "chunkinfo",
                "textReviewResult"
            )
        ) {
            DmpLog.debug(
                TAG, "textReviewed column already exists in chunkinfo table"
            )
            return
        }
        val upgradeHelper =
            DatabaseHelper.getHelper(resId)
        upgradeHelper.addChunkInfoTextReview()
    }

    fun getInvalidChunkDocPairs(resId: Int, limit: Int, filterDocIDs: List<String?>?): List<Pair<Int?, Int?>> {
        val result: MutableList<Pair<Int?, Int?>> = ArrayList<Pair<Int?, Int?>>()
        // Selects rows with valid=0 and textReviewResult=-1. When filterDocIDs has entries, the
        // same condition is narrowed to those docIDs, which are bound as strings; otherwise every
        // matching row qualifies, up to limit.
        var whereClause = "valid=0 AND textReviewResult=-1"
        var whereArgs: Array<String?>? = null
        if (filterDocIDs != null && !filterDocIDs.isEmpty()) {
            val docIDPlaceholders = TableAdapter.buildPlaceholders(filterDocIDs.size)
            whereClause = "docID IN(" + docIDPlaceholders + ") AND valid=0 AND textReviewResult=-1"
            whereArgs = filterDocIDs.toTypedArray()
        }
        val columns: MutableList<String?> = java.util.ArrayList<String?>()
        columns.add("chunkID")
        columns.add("docID")
        DatabaseHelper.getHelper(resId)
            .openReadable().query(
                "chunkinfo", columns.toTypedArray<String?>(), whereClause,
                whereArgs, null, null, null, limit.toString()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val chunkID = cursor.getInt(cursor.getColumnIndex("chunkID"))
                    val docIDCol = cursor.getColumnIndex("docID")
                    val docID = if (cursor.isNull(docIDCol)) null else cursor.getInt(docIDCol)
                    // Each pair is (docID, chunkID), with docID first. Rows whose docID is NULL
                    // are logged and left out, so the list can be shorter than limit.
                    if (docID != null) {
                        result.add(Pair.create(docID, chunkID))
                    } else {
                        DmpLog.info(TAG, "invalid chunk id " + chunkID)
                    }
                }
            }
        return result
    }

    /**
     * Sets textReviewResult to resultCode on every chunk in chunkIds, with one placeholder per id
     * in a single statement and no batching. Returns false and reports when no row changes, for
     * example when none of the ids exist.
     */
    fun updateReviewResults(resId: Int, chunkIds: List<String>, resultCode: Int): Boolean {
        val values = ContentValues()
        values.put("textReviewResult", resultCode)
        val whereClause = "chunkID IN(" + TableAdapter.buildPlaceholders(chunkIds.size) + ")"
        val res = TableAdapter.update(resId, "chunkinfo", values, whereClause, chunkIds.toTypedArray())
        if (res <= 0) {
            DmpLog.report(TAG, "updateReviewResults failed, res=" + resId)
            return false
        }
        return true
    }

    fun deleteChunksByIds(resId: Int, deletedChunks: List<Int>): Boolean {
        if (deletedChunks.isEmpty()) {
            return true
        }
        // 999 keeps each DELETE within SQLite's classic default of 999 bound parameters per
        // statement. Example: 2500 ids run as batches of 999, 999 and 502.
        val batchSize = 999
        var start: Int
        var end: Int
        var endParam: Int
        start = 0
        while (start < deletedChunks.size) {
            // end is start plus a full batch while more than 999 ids remain, otherwise it is the
            // list end. endParam is the count in this batch and sizes both the argument array and
            // the placeholders.
            end = if (deletedChunks.size - start > batchSize) start + batchSize else deletedChunks.size
            endParam = end - start
            val detailQueryArgs = arrayOfNulls<String>(endParam)
            for (i in start until end) {
                detailQueryArgs[i - start] = deletedChunks.get(i).toString()
            }
            val whereClause = "chunkID IN(" + TableAdapter.buildPlaceholders(endParam) + ")"
            // Each batch is its own delete, and the deleted count is not checked; the function
            // returns true once all batches have run.
            DatabaseHelper.getHelper(resId).openWritable()
                .delete("chunkinfo", whereClause, detailQueryArgs)
            start = end
        }
        return true
    }

    /**
     * Same batching as deleteChunksByIds, applied to asset rows by assetID.
     */
    fun deleteAssetsByIds(resId: Int, deleteIds: List<Int>): Boolean {
        if (deleteIds.isEmpty()) {
            return true
        }
        val batchSize = 999
        var start: Int
        var end: Int
        var endParam: Int
        start = 0
        while (start < deleteIds.size) {
            end = if (deleteIds.size - start > batchSize) start + batchSize else deleteIds.size
            endParam = end - start
            val detailQueryArgs = arrayOfNulls<String>(endParam)
            for (i in start until end) {
                detailQueryArgs[i - start] = deleteIds.get(i).toString()
            }
            val whereClause = "assetID IN(" + TableAdapter.buildPlaceholders(endParam) + ")"
            DatabaseHelper.getHelper(resId).openWritable()
                .delete("asset", whereClause, detailQueryArgs)
            start = end
        }
        return true
    }

    /**
     * Writes termSum on the chunkinfo row with this chunkID and returns true only when at least
     * one row was updated. An unknown chunkId gives false, and a SQLiteException is logged and
     * also gives false.
     */
    fun updateChunkTermSum(resourceId: Int, chunkId: Int, termSum: Int): Boolean {
        val whereClause = "chunkID=?"
        val selectionArgs = arrayOf(chunkId.toString())

        val values = ContentValues()
        values.put("termSum", termSum)
        try {
            val rows = DatabaseHelper.getHelper(resourceId)
                .openWritable().update("chunkinfo", values, whereClause, selectionArgs)
            if (rows > 0) {
                return true
            }
        } catch (e: SQLiteException) {
            DmpLog.error(TAG, "add chunk meta data failed,cause:" + e.message)
            return false
        }
        DmpLog.error(TAG, "update chunk termSum failed")
        return false
    }

    /**
     * Returns the chunkIDs of all chunkinfo rows for the given docIDs, whatever their valid value.
     * Null or empty input returns an empty list before any query.
     */
    fun getChunkIdsByDocIds(resId: Int, docIDs: IntArray?): List<Int> {
        if (docIDs == null || docIDs.isEmpty()) return emptyList()

        val result: MutableList<Int> = mutableListOf()
        // Batches hold 998 ids, below the 999 parameter limit. Example: 2000 docIDs run as 998,
        // 998 and 4; chunkIDs are sorted within a batch but not across batches.
        val batchSize = 998
        var start = 0

        while (start < docIDs.size) {
            val end = if ((docIDs.size - start) > batchSize) start + batchSize else docIDs.size
            val paramCount = end - start

            val whereClause =
                "docID IN(" + TableAdapter.buildPlaceholders(paramCount) + ")"
            val whereArgs = Array(paramCount) { docIDs[start + it].toString() }

            val columns = arrayOf("chunkID")

            DatabaseHelper.getHelper(resId).openReadable().query(
                "chunkinfo",
                columns,
                whereClause,
                whereArgs,
                null,   // groupBy
                null,   // having
                "chunkID ASC"
            ).use { cursor: Cursor ->
                while (cursor.moveToNext()) {
                    result.add(cursor.getInt(0))
                }
            }

            // For full batches, stepping by batchSize lands on end; after the last short batch,
            // start passes the array size and the loop stops.
            start += batchSize
        }

        return result
    }

    // 按docID查询chunkinfo，返回前两列组成的Pair
    fun getColumnPairsByDocIds(resId: Int, docIDs: IntArray?, columns: Array<String>): List<kotlin.Pair<Int, Int>> {
        // Each row is read as an Int pair from cursor indices 0 and 1, so columns must name at
        // least two integer columns; any extra columns are selected but ignored.
        if (docIDs == null || docIDs.isEmpty() || columns.isEmpty()) return emptyList()

        val result: MutableList<kotlin.Pair<Int, Int>> = mutableListOf()
        // Same 998-id batching as getChunkIdsByDocIds, with pairs sorted by chunkID only within
        // each batch.
        val batchSize = 998
        var start = 0

        while (start < docIDs.size) {
            val end = if ((docIDs.size - start) > batchSize) start + batchSize else docIDs.size
            val paramCount = end - start

            val whereClause =
                "docID IN(" + TableAdapter.buildPlaceholders(paramCount) + ")"
            val whereArgs = Array(paramCount) { docIDs[start + it].toString() }

            DatabaseHelper.getHelper(resId).openReadable().query(
                "chunkinfo",
                columns,
                whereClause,
                whereArgs,
                null,   // groupBy
                null,   // having
                "chunkID ASC"
            ).use { cursor: Cursor ->
                while (cursor.moveToNext()) {
                    result.add(kotlin.Pair(cursor.getInt(0), cursor.getInt(1)))
                }
            }

            start += batchSize
        }

        return result
    }

    /**
     * When validWant is true this counts rows with valid=0, and when it is false, rows with
     * valid=1; -1 is the fallback passed to TableAdapter.getLong.
     */
    fun countChunks(resourceId: Int, validWant: Boolean): Int {
        val sql = "SELECT COUNT() AS count FROM chunkinfo WHERE valid=${
            if (validWant)
                0 else 1
        }"
        return TableAdapter.getLong(resourceId, sql, null, (-1).toLong()).toInt()
    }

    // 通过asset获取前一个chunkID
    fun getPreChunkId(resourceId: Int, chunkId: Int):Int? {
        // Goes through getChunkById, so only a chunk with valid=0 is found, and then reads its
        // asset through getAsset, which also requires valid=0.
        val chunk = getChunkById(resourceId, chunkId)
        val assetId  = chunk?.assetId
        if (assetId == null){
            DmpLog.info(TAG,"current chunk has no assetID")
            return null
        }
        val asset = getAsset(resourceId, assetId)
        // A missing asset or a missing preChunkID attribute falls back to -1, and -1 becomes null;
        // any other value is cast to Int.
        val currentChunkId = asset?.getAttribute("preChunkID")?: -1
        return if (currentChunkId == -1) null else currentChunkId as Int
    }

    fun getNonVectorChunks(resource: Int, limit: Int): MutableList<ChunkDock> {
        val result: MutableList<ChunkDock> =
            LinkedList<ChunkDock>()
        // The LEFT JOIN with chunkvector.chunkID IS NULL keeps only chunks that have no vector
        // row. valid=0 narrows the set further, and ordering by chunkID makes repeated calls pick
        // chunks in the same order, at most limit of them.
        val sqlString =
            "SELECT chunkinfo.chunkID, chunkinfo.docID FROM chunkinfo LEFT JOIN chunkvector ON chunkinfo.chunkID=chunkvector.chunkID WHERE chunkvector.chunkID IS NULL AND chunkinfo.valid=0 ORDER BY chunkinfo.chunkID LIMIT ?"

        DatabaseHelper.getHelper(resource).openReadable().rawQuery(
            sqlString,
            arrayOf(limit.toString())
        ).use { cursor ->
            try {
                while (cursor.moveToNext()) {
                    val chunkID = cursor.getInt(0)
                    val docID = cursor.getInt(1)
                    val info =
                        ChunkDock(chunkID, docID)
                    result.add(info)
                }
            } catch (e: Exception) {
                // On a read error, the partial list is dropped and an empty one is returned
                // instead.
                result.clear()
                DmpLog.errorWithThrowable(
                    TAG,
                    "Exception while fetching non vector chunk from database",
                    e,
                )
            }
        }

        return result
    }

    fun getNonVectorChunkCount(resource: Int): Int {
        // Counts the same set of rows that getNonVectorChunks selects, without the limit.
        val sqlString =
            "SELECT count(*) FROM chunkinfo LEFT JOIN chunkvector ON chunkinfo.chunkID=chunkvector.chunkID WHERE chunkvector.chunkID IS NULL AND chunkinfo.valid=0"

        return DatabaseHelper.getHelper(resource).openReadable().rawQuery(
            sqlString,
            null
        ).use { cursor ->
            try {
                if (cursor.moveToNext()) {
                    // A count query yields one row, so the else branch only covers an empty
                    // cursor; an exception is logged and 0 is returned.
                    return@use cursor.getInt(0)
                } else {
                    return@use 0
                }
            } catch (e: Exception) {
                DmpLog.errorWithThrowable(
                    TAG,
                    "Exception while fetching non vector chunk from database",
                    e,
                )
            }
            return 0
        }
    }

    /**
     * Returns docIDs in the order of chunkIdArray, one for each chunk id found in chunkinfo,
     * whatever its valid value. Ids with no row are dropped, and a repeated chunk id yields its
     * docID again.
     */
    fun getDocIdsByChunkIds(resId: Int, chunkIdArray: IntArray?): List<Int> {
        if (chunkIdArray == null || chunkIdArray.isEmpty()) {
            return emptyList()
        }

        // The Int ids are written straight into the IN list instead of being bound, so no
        // parameter limit applies and the statement text grows with the array.
        val sql = """
            SELECT chunkID, docID
            FROM chunkinfo
            WHERE chunkID IN (${chunkIdArray.joinToString(",")})
            """

        val chunkIdToDocIdMap = mutableMapOf<Int, Int>()
        DatabaseHelper.getHelper(resId).openReadable().rawQuery(sql, null).use { cursor -> // 执行命令
            while (cursor.moveToNext()) {
                val chunkId = cursor.getInt(0)
                val docId = cursor.getInt(1)
                chunkIdToDocIdMap[chunkId] = docId
            }
        }

        // Example: input [5, 9, 5], where only chunk 5 exists with docID 2, gives [2, 2].
        return chunkIdArray.map { chunkId -> chunkIdToDocIdMap[chunkId] }.filterNotNull()
    }

    /**
     * Counts distinct docIDs among rows with valid=0, with -1 as the fallback.
     */
    fun getDocCount(resource: Int): Int {
        val sql =
            "SELECT COUNT(DISTINCT docID) AS docCount FROM chunkinfo WHERE valid=0"
        return TableAdapter.getLong(resource, sql, null, (-1).toLong()).toInt()
    }

    fun getAverageTermSum(resource: Int): Int {
        // The AVG over valid=0 rows is cast to an integer in SQL; the fallback here is 1 rather
        // than -1.
        val sql = "SELECT CAST(AVG(termSum) AS INT) AS termSumAvg FROM chunkinfo WHERE valid=0"
        return TableAdapter.getLong(resource, sql, null, (1).toLong()).toInt()
    }

    /**
     * Returns the first (smallest) valid chunk ID of each given doc.
     */
    fun getFirstChunkIdsByDocIds(resourceId: Int, docIDs: IntArray): Map<Int, Int> {
        // docIDs with no valid=0 chunk are absent from the map. A failure in any batch is logged,
        // and the map built from earlier batches is returned.
        val result: MutableMap<Int, Int> = mutableMapOf<Int, Int>()

        try {
            val batchSize = 998
            var start = 0

            while (start < docIDs.size) {
                val end = if ((docIDs.size - start) > batchSize) start + batchSize else docIDs.size
                val paramCount = end - start
                val placeholders = TableAdapter.buildPlaceholders(paramCount)

                // GROUP BY docID with MIN(chunkID) gives one row per doc holding its smallest
                // chunkID. Example: doc 7 with valid chunks 12 and 15 maps 7 to 12.
                val sql =
                    "SELECT docID,MIN(chunkID) FROM chunkinfo WHERE valid=0 AND docID IN($placeholders)GROUP BY docID"
                val selectionArgs = Array(paramCount) { docIDs[start + it].toString() }

                DatabaseHelper.getHelper(resourceId).openReadable().rawQuery(sql, selectionArgs)
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            val docID = cursor.getInt(0)
                            val minChunkID = cursor.getInt(1) // MIN(chunkID)
                            result[docID] = minChunkID
                        }
                    }
                start += batchSize
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "getFirstChunkIDsByDocIDs failed, cause: " + e.message)
        }

        return result
    }

    /**
     * Only a chunk with valid=0 is returned, and its docId is -1 because queryChunks does not read
     * docID.
     */
    fun getChunkById(resId: Int, chunkId: Int): ChunkMetaData? {
        val results: List<ChunkMetaData> =
            queryChunks(resId, "chunkID=? AND valid=?", arrayOf<String>(chunkId.toString(), "0"))

        return if (results.isEmpty()) null else results[0]
    }

    /**
     * Returns the valid=0 chunks of a doc in the order the database yields them, each with docId
     * -1.
     */
    fun getChunksByDocId(resId: Int, docId: Int): List<ChunkMetaData> {
        return queryChunks(resId, "docID=? AND valid=?", arrayOf<String>(docId.toString(), "0"))
    }

    /**
     * Fetches at most one asset with valid=0 and this assetID, or returns null when none matches.
     */
    fun getAsset(resourceId: Int, assetId: Int): AssetMetaData? {
        val result = queryAssets(resourceId, "valid=? AND assetID=?",
            arrayOf("0", assetId.toString()), 1)
        if (result.isEmpty()){
            return null
        }
        return result[0]
    }

    /**
     * Maps each found chunkID to its textReviewResult, whatever its valid value, and ids with no
     * row are absent. An exception is logged, leaving the entries from batches that finished.
     */
    fun getReviewStatusByChunkIds(resId: Int, chunkIDs: IntArray): MutableMap<Int, Int?> {
        val result: MutableMap<Int, Int?> = mutableMapOf<Int, Int?>()

        try {
            val batchSize = 998
            var start = 0

            while (start < chunkIDs.size) {
                val end = if ((chunkIDs.size - start) > batchSize) start + batchSize else chunkIDs.size
                val paramCount = end - start
                val placeholders = TableAdapter.buildPlaceholders(paramCount)

                val whereClause =
                    "chunkID IN(" + placeholders + ")"
                val selectionArgs = Array(paramCount) { chunkIDs[start + it].toString() }
                val columns = arrayOf(
                    "chunkID",
                    "textReviewResult"
                )

                DatabaseHelper.getHelper(resId).openReadable().query(
                    "chunkinfo",
                    columns,
                    whereClause,
                    selectionArgs,
                    null, null,
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val chunkIndex =
                            cursor.getColumnIndex("chunkID")
                        val reviewIndex =
                            cursor.getColumnIndex("textReviewResult")
                        val chunkID = cursor.getInt(chunkIndex)
                        val reviewResult = cursor.getInt(reviewIndex)
                        result[chunkID] = reviewResult
                    }
                }
                start += batchSize
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "getReviewStatusByChunkIDs failed, cause: " + e.message)
        }

        return result
    }

    /**
     * Always reads from the note resource's database, resolved through ConfigManager, not from a
     * caller-given resource. Returns attachment_id from the first asset row with this assetID, or
     * null when there is none.
     */
    fun getAttachmentId(assetId: Int): String? {
        val selection = "assetID = ?"
        val selectionArgs:Array<String?> = arrayOf(assetId.toString())
        val columns: MutableList<String> = java.util.ArrayList<String>()
        columns.add("attachment_id")
        return DatabaseHelper.getHelper(
            ConfigManager.getInstance().getResourceId(
                ConfigManager.getNoteResource())
        ).openReadable().query(
            "asset",columns.toTypedArray<String>(), selection, selectionArgs, null, null, null, "1"
        ).use { cs->if (cs.moveToNext()) cs.getString(cs.getColumnIndex("attachment_id")) else null }
    }

    /**
     * Finds metainfo docs with valid=1 and docID above maxSeq that have no row yet in chunkinfo or
     * in dataRecord. Returns each docID with the text of the chosen column.
     */
    fun getPendingDocFields(resId: Int, limit: Int, fieldName: String, maxSeq: Int): MutableList<kotlin.Pair<Int, String>> {
        val tableName = "metainfo"
        var columnName: String = fieldName
        // "highlight" is used as given, and any other name gets the suffix Com; for example,
        // fieldName summary reads the column summaryCom.
        if (fieldName != "highlight"){
            columnName = fieldName + "Com"
        } // 不是highlight 就取Com结尾的

        val results = ArrayList<kotlin.Pair<Int, String>>()
        // fieldName, maxSeq and the column name are written into the SQL text, and only limit is
        // bound. For resources listed in donateResources, the NOT NULL filter on the column is
        // left out, so their docs are returned even when the field is null.
        val sql = """
            SELECT $tableName.docID, $tableName.$columnName 
            FROM $tableName 
            LEFT JOIN chunkinfo ON $tableName.docID = chunkinfo.docID 
            LEFT JOIN dataRecord ON $tableName.docID = dataRecord.docID
            WHERE chunkinfo.docID IS NULL 
              AND dataRecord.docID IS NULL
              AND $tableName.docID > $maxSeq 
              AND $tableName.valid = 1 
              ${if(!donateResources.contains(ConfigManager.getInstance().getResource(resId))){"AND $tableName.$columnName IS NOT NULL "} else {""}}
            ORDER BY $tableName.docID 
            LIMIT ?
        """.trimIndent()

        // Rows arrive in docID order and at most limit of them, so the last docID returned can be
        // passed as maxSeq to continue after it.
        DatabaseHelper.getHelper(resId).openReadable()
            .rawQuery(sql, arrayOf(limit.toString())).use { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        val docId = cursor.getInt(0)
                        val pendingField = cursor.getString(1)
                        results.add(kotlin.Pair(docId, pendingField))
                    }
                } catch (e: Exception) {
                    DmpLog.errorWithThrowable(
                        TAG,
                        "Exception while fetching non chunk from database",
                        e
                    )
                    // On a read error, the partial results are discarded and an empty list is
                    // returned.
                    results.clear()
                }
            }
        return results
    }

    /**
     * Deletes chunkinfo rows whose valid column equals 1, and returns true without checking the
     * deleted count.
     */
    fun deleteValidChunks(resourceId: Int): Boolean {
        val whereClause = "valid=?"
        val whereArgs = arrayOf<String?>("1")
        TableAdapter.delete(resourceId, "chunkinfo", whereClause, whereArgs)
        return true
    }

    /**
     * Writes the asset row keyed by assetID through TableAdapter.insertOrUpdate. uri, type and
     * sha256 are put only when present, and configured fields only when their attribute is
     * non-null, so missing values are left out of the written columns.
     */
    fun insertAsset(resourceId: Int, data: AssetMetaData): Boolean {
        val values = ContentValues()
        values.put("assetID", data.assetId)
        val uri = data.fileName
        if (!uri.isNullOrEmpty()) {
            values.put("uri", data.fileName)
        }
        if (data.type != null) {
            values.put("type", data.type)
        }
        val sha256 = data.sha256
        if (!sha256.isNullOrEmpty()) {
            values.put("sha256", data.sha256)
        }

        // 动态字段处理
        val config = ConfigManager.getInstance().getAssetConfig(resourceId)
        config?.assetStoreConfig?.let {
            for (assetStoreFieldConfig in it) {
                val fieldType = assetStoreFieldConfig.fieldType
                val fieldName = assetStoreFieldConfig.fieldName
                val fieldValue = data.getAttribute(fieldName)
                if (fieldValue != null) {
                    CursorValues.putValue(fieldType, values, assetStoreFieldConfig.fieldName, fieldValue)
                }
            }
        }

        try {
            // A true result from insertOrUpdate means the row was written; a false result or a
            // SQLiteException is logged and returns false.
            if (TableAdapter.insertOrUpdate(
                    resourceId,
                    "asset",
                    values,
                    "assetID=?",
                    arrayOf<String>(data.assetId.toString())
                )
            ) {
                return true
            }
        } catch (e: SQLiteException) {
            DmpLog.error(TAG, "add chunk meta data failed,cause:" + e.message)
            return false
        }
        DmpLog.error(TAG, "insert chunk meta data failed")
        return false
    }

    /**
     * Returns the smallest assetID of an asset with docID at least minDocId and parsed=0; minDocId
     * is placed in the SQL text, and -1 is the fallback.
     */
    fun getMinUnparsedAssetId(resId: Int, minDocId: Int): Int {
        val sql = "SELECT MIN(assetID) FROM asset WHERE docID>=$minDocId AND parsed = 0"
        return TableAdapter.getLong(resId, sql, null, (-1).toLong()).toInt()
    }

}
