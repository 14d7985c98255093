/*
 * Reads and writes rows of the extract_text_invlist SQLite table, finding single rows by the pair
 * textType and extractText and carrying a doc list blob, embedding blobs, lastModified and
 * push/click fields. Each method reaches its database through
 * DatabaseHelper.getHelper(dbUniqueId), opening it readable for queries and writable for insert,
 * while deletes, updates and the count go through TableAdapter. Query results are mapped from
 * cursor columns into ExtractTextInvList or ExtractTextClickAttribute. The query methods log
 * exceptions with DmpLog instead of rethrowing them (getInvLists catches only SQLiteException), so
 * callers get null or the rows gathered so far. The push fields are written by updateClickRecord
 * and returned to one shared reset state by resetFrozenRecords, resetRecords and updateDocList,
 * and getRecommendFilter turns them into the SQL condition that the recommendation queries share.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextClickAttribute
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextInvList
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

/**
 * Has no fields besides TAG, so each call is independent and names its database only through
 * dbUniqueId.
 */
object ExtractTextInvListTableAdapter {
    private const val TAG = "ExtractTextInvListTableAdapter"
    /**
     * Unlike clearByTextType, hands TableAdapter.delete no selection or arguments for this table.
     */
    @JvmStatic
    fun clearAll(dbUniqueId: Int) {
        DmpLog.debug(TAG, "clear $dbUniqueId")
        TableAdapter.delete(dbUniqueId,"extract_text_invlist",null,null)
    }
    /**
     * Removes only the rows whose textType equals the given value, which is bound as a string
     * argument.
     */
    @JvmStatic
    fun clearByTextType(dbUniqueId: Int, textType: Int) {
        DmpLog.info(TAG, "clear $dbUniqueId textType=$textType")
        TableAdapter.delete(dbUniqueId, "extract_text_invlist","textType=?", arrayOf(textType.toString()))
    }
    /**
     * Reads only the docList blob, taking textType and extractText from the arguments, so
     * embedding, sparseWeight and lastModified are not loaded. Returns null when no row matches or
     * when the query throws; the exception is reported, not rethrown.
     */
    @JvmStatic
    fun getInstanceByText(dbUniqueId: Int,textType: Int, extractText: String): ExtractTextInvList? {
        val columns = arrayOf("docList")
        val selectionArgs = arrayOf(textType.toString(),extractText)
        var obj: ExtractTextInvList? = null
        try {
            DatabaseHelper.getHelper(dbUniqueId).openReadable().query(
                "extract_text_invlist",
                columns,
                "textType=? AND extractText=?",
                selectionArgs,null, null, null).use {
                // Only the first row is used; any further rows with the same pair are ignored.
                if (it.moveToNext()) {
                    val docList = it.getBlob(0)
                    obj = ExtractTextInvList(dbUniqueId,textType, extractText, docList)
                }
            }
            return obj
        } catch (e: Exception) {
            DmpLog.report(TAG,"getInstanceByText failed res $dbUniqueId, type=$textType, ${e.message}")
        }
        return obj
    }
    /**
     * Loads the push/click state of one row for click handling; extractText is read back from the
     * cursor, and resId is set to dbUniqueId. Returns null on no match or on an exception.
     */
    @JvmStatic
    fun getClickAttributeByText(dbUniqueId: Int,textType: Int, extractText: String): ExtractTextClickAttribute? {
        val columns = arrayOf("extractText",
            "frozen",
            "pushCount",
            "validPush",
            "invalidPush",
            "lastPushEvent",
            "lastPushTime",)
        val selectionArgs = arrayOf(textType.toString(),extractText)
        var obj: ExtractTextClickAttribute? = null
        try {
            DatabaseHelper.getHelper(dbUniqueId).openReadable().query(
                "extract_text_invlist",
                columns,
                "textType=? AND extractText=?",
                selectionArgs,null, null, null).use {
                // Cursor indexes follow the columns array: text 0, frozen 1, pushCount 2,
                // validPush 3, invalidPush 4, lastPushEvent 5, lastPushTime 6, the last read as a
                // long.
                if (it.moveToNext()) {
                    val text = it.getString(0)
                    val frozen = it.getInt(1)
                    val pushCount = it.getInt(2)
                    val validPush = it.getInt(3)
                    val invalidPush = it.getInt(4)
                    val lastPushEvent = it.getInt(5)
                    val lastPushTime = it.getLong(6)
                    obj = ExtractTextClickAttribute(
                        resId = dbUniqueId,
                        extractText = text,
                        textType = textType,
                        frozen = frozen,
                        pushCount = pushCount,
                        validPush = validPush,
                        invalidPush = invalidPush,
                        lastPushEvent = lastPushEvent,
                        lastPushTime = lastPushTime
                    )
                }
            }
            return obj
        } catch (e: Exception) {
            DmpLog.report(TAG,"getInstanceForClickHandle failed res $dbUniqueId, ${e.message}")
        }
        return null
    }
    /**
     * Null or empty texts return an empty list without opening the database. Results follow cursor
     * order rather than the order of texts, and texts with no row are simply absent. Example: 2500
     * texts run as chunks [0,998), [998,1996) and [1996,2500), binding 998, 998 and 504 arguments.
     */
    @JvmStatic
    fun getInstancesByTexts(dbUniqueId: Int,textType: Int, texts: Array<String>?): List<ExtractTextInvList> {
        val extractTextInvLists: MutableList<ExtractTextInvList> = ArrayList()
        if(texts.isNullOrEmpty()){
            DmpLog.info(TAG,"getInstancesByTexts failed, empty texts")
            return extractTextInvLists
        }
        val columns = arrayOf(
            "extractText",
            "docList",
            "textEmbedding",
            "sparseWeight",
            "lastModified",)
        // Query in chunks of at most 998 texts so each IN(...) stays below
        // SQLite's limit on bound parameters.
        val chunkSize = 998
        var start = 0
        while (start < texts.size) {
            val end = minOf(start + chunkSize, texts.size)
            val size = end - start
            val placeholders = TableAdapter.buildPlaceholders(size)
            // textType is an Int placed directly into the SQL, so each chunk binds exactly size
            // arguments, one per placeholder.
            val selection = "textType=$textType AND extractText IN($placeholders)"
            val args = texts.copyOfRange(start, end)
            // A failing chunk is reported and the loop goes on, so the result may hold rows from
            // the other chunks only.
            try {
                DatabaseHelper.getHelper(dbUniqueId).openReadable()
                    .query("extract_text_invlist", columns, selection, args, null, null, null)
                    .use {
                        while (it.moveToNext()) {
                            extractTextInvLists.add(
                                ExtractTextInvList(
                                    resId = dbUniqueId,
                                    textType = textType,
                                    extractText = it.getString(0),
                                    docs = it.getBlob(1),
                                    embedding = it.getBlob(2),
                                    sparseWeight = it.getBlob(3),
                                    lastModified = it.getLong(4)
                                )
                            )
                        }
                    }
            } catch (e: Exception) {
                DmpLog.report(TAG,"getInstancesByTexts failed res $dbUniqueId, texts ${texts.size}, ${e.message}")
            }
            start = end
        }
        DmpLog.debug(TAG, "getInstancesByTexts res=$dbUniqueId, request=${texts.size}, return=${extractTextInvLists.size}")
        return extractTextInvLists
    }
    /**
     * Returns at most limitNum rows whose pushCount is at most pushCountLess, oldest first when
     * ascending and newest first otherwise; rows with NULL pushCount fail the comparison. Both
     * numbers go straight into the SQL, so rawQuery binds nothing, and in SQLite a negative
     * limitNum removes the upper bound. On an exception the rows read so far are returned.
     */
    @JvmStatic
    fun getInstancesByTimeOrder(
        dbUniqueId: Int,
        limitNum: Int,
        pushCountLess: Int,
        ascending: Boolean
    ): List<ExtractTextInvList> {
        var sql = "SELECT extractText,textType," +
                "docList,lastModified," +
                "textEmbedding,sparseWeight," +
                "pushCount,validPush," +
                "frozen"
        sql += " FROM extract_text_invlist WHERE pushCount<=$pushCountLess"
        sql += " ORDER BY lastModified ${if (ascending) "ASC" else "DESC"}"
        sql += " LIMIT $limitNum"
        val extractTextInvLists: MutableList<ExtractTextInvList> = ArrayList<ExtractTextInvList>()
        try {
            DatabaseHelper.getHelper(dbUniqueId).openReadable().rawQuery(sql, null).use {
                while (it.moveToNext()) {
                    // Indexes follow the SELECT order (extractText 0, textType 1, docList 2,
                    // lastModified 3, embedding 4, sparseWeight 5, pushCount 6, validPush 7,
                    // frozen 8); the two strategy queries below use the same list and mapping, so
                    // a change to the SELECT must be mirrored in all three.
                    extractTextInvLists.add(
                        ExtractTextInvList(
                            resId = dbUniqueId,
                            textType = it.getInt(1),
                            extractText = it.getString(0),
                            docs = it.getBlob(2),
                            embedding = it.getBlob(4),
                            sparseWeight = it.getBlob(5),
                            lastModified = it.getLong(3),
                            pushCount = it.getInt(6),
                            validPush = it.getInt(7),
                            frozen = it.getInt(8)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            DmpLog.report(TAG,"getInstancesByTimeOrder failed res $dbUniqueId, ascending=$ascending, ${e.message}")
        }
        DmpLog.debug(TAG, "getInstancesByTimeOrder res $dbUniqueId, ascending=$ascending, result ${extractTextInvLists.size}")
        return extractTextInvLists
    }

    /**
     * Builds the WHERE from up to two parts: the push filter when intervalStrategySwitch is on in
     * the RUS recommend config, and an exact textType match when textType is non-null. With
     * neither part, no WHERE is added and every row is a candidate for the LIMIT.
     */
    @JvmStatic
    fun getInstancesByRandomStrategy(
        dbUniqueId: Int,
        limitNum: Int,
        recommendNow: Long,
        textType: Int?
    ): List<ExtractTextInvList> {
        var sql = "SELECT extractText,textType," +
                "docList,lastModified," +
                "textEmbedding,sparseWeight," +
                "pushCount,validPush," +
                "frozen"
        val conditions = mutableListOf<String>()
        if (RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig()
                .intervalStrategySwitch) {
            conditions.add(getRecommendFilter(recommendNow))
        }
        if(textType != null){
            conditions.add("(textType=$textType)")
        }
        // INDEXED BY makes SQLite use extract_text_invlist_frozen_index; if that index does not
        // exist, preparing the statement fails and the catch below leaves the list empty.
        sql += " FROM extract_text_invlist INDEXED BY extract_text_invlist_frozen_index"
        if (conditions.isNotEmpty()) {
            sql += " WHERE ${conditions.joinToString(" AND ")}"
        }
        // Non-frozen records first, newest first within each group
        sql += " ORDER BY CASE WHEN frozen=0 THEN 0 ELSE 1 END,lastModified DESC"
        sql += " LIMIT $limitNum"
        val extractTextInvLists:MutableList<ExtractTextInvList> = ArrayList()
        try {
            DatabaseHelper.getHelper(dbUniqueId).openReadable().rawQuery(sql, null).use {
                while (it.moveToNext()) {
                    extractTextInvLists.add(
                        ExtractTextInvList(
                            resId = dbUniqueId,
                            textType = it.getInt(1),
                            extractText = it.getString(0),
                            docs = it.getBlob(2),
                            embedding = it.getBlob(4),
                            sparseWeight = it.getBlob(5),
                            lastModified = it.getLong(3),
                            pushCount = it.getInt(6),
                            validPush = it.getInt(7),
                            frozen = it.getInt(8)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            DmpLog.report(TAG,"getInstancesByRandomStrategy failed res $dbUniqueId, ${e.message}")
        }
        DmpLog.debug(TAG, "getInstancesByRandomStrategy res $dbUniqueId, result ${extractTextInvLists.size}")
        return extractTextInvLists
    }

    /**
     * Finds rows whose extractText contains inputStr as a literal substring, newest first and with
     * no LIMIT, so the size is bounded only by the matches. SQLite's LIKE ignores ASCII case, so
     * ab also matches AB. The push filter is added under the same switch as the random strategy.
     */
    @JvmStatic
    fun getInstancesByLikeStrategy(dbUniqueId: Int,inputStr:String,recommendNow:Long):List<ExtractTextInvList>{
        var sql = "SELECT extractText,textType," +
                "docList,lastModified," +
                "textEmbedding,sparseWeight," +
                "pushCount,validPush," +
                "frozen"
        // Example: 50%_off becomes 50\%\_off, so the pattern matches only texts containing that
        // exact sequence, not 50 followed by any characters; a quote becomes two quotes and so
        // cannot end the literal.
        val extractText = escapeLikeString(inputStr)
        val conditions = mutableListOf<String>()

        conditions.add("extractText LIKE '%$extractText%' ESCAPE '\\'")
        if (RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig()
                .intervalStrategySwitch) {
            conditions.add(getRecommendFilter(recommendNow))
        }
        sql += " FROM extract_text_invlist INDEXED BY extract_text_invlist_frozen_index"
        if (conditions.isNotEmpty()) {
            sql += " WHERE ${conditions.joinToString(" AND ")}"
        }
        sql += " ORDER BY lastModified DESC"
        val extractTextInvLists:MutableList<ExtractTextInvList> = ArrayList()
        try {
            DatabaseHelper.getHelper(dbUniqueId).openReadable().rawQuery(sql, null).use {
                while (it.moveToNext()) {
                    extractTextInvLists.add(
                        ExtractTextInvList(
                            resId = dbUniqueId,
                            textType = it.getInt(1),
                            extractText = it.getString(0),
                            docs = it.getBlob(2),
                            embedding = it.getBlob(4),
                            sparseWeight = it.getBlob(5),
                            lastModified = it.getLong(3),
                            pushCount = it.getInt(6),
                            validPush = it.getInt(7),
                            frozen = it.getInt(8)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            DmpLog.report(TAG,"getInstancesByLikeStrategy failed res $dbUniqueId, ${e.message}")
        }
        return extractTextInvLists
    }
    /**
     * Removes rows with exactly this textType and extractText, both bound as arguments; no count
     * is returned or logged.
     */
    @JvmStatic
    fun deleteByTypeAndText(dbUniqueId: Int, textType: Int, extractText: String){
        TableAdapter.delete(dbUniqueId,"extract_text_invlist","textType=? AND extractText=?", arrayOf(textType.toString(),extractText))
    }
    /**
     * Returns false before opening the database when getDocIdBytesArray gives null. The push
     * fields are not put, so a new row gets the column defaults; under CONFLICT_REPLACE, SQLite
     * deletes any row that clashes on a uniqueness constraint before inserting, dropping that
     * row's push state too. True only when no exception occurs and the returned row id is not -1.
     */
    @JvmStatic
    fun insert(dbUniqueId: Int, data: ExtractTextInvList): Boolean {
        val docId = data.getDocIdBytesArray()
        if (docId == null) {
            DmpLog.info(TAG,"add failed while docID to bytes failed, res=$dbUniqueId")
            return false
        }
        val values = ContentValues()
        values.put("extractText", data.extractText)
        values.put("textType", data.textType)
        values.put("docList", docId)
        values.put("textEmbedding", data.embedding)
        values.put("sparseWeight", data.sparseWeight)
        values.put("lastModified", data.lastModified)
        try {
            val id = DatabaseHelper.getHelper(dbUniqueId).openWritable().insertWithOnConflict(
                "extract_text_invlist",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE)
            if (id == -1L) {
                DmpLog.info(TAG,"add failed while apply insert, res=$dbUniqueId")
                return false
            }
        } catch (e: Exception) {
            DmpLog.error(TAG,"add failed while apply insert, res=$dbUniqueId, error=${e.message}")
            return false
        }
        return true
    }
    @JvmStatic
    fun getInvLists(uniqueId: Int,offset: Int, limit: Int): MutableList<ExtractTextInvList> {
        val invLists = mutableListOf<ExtractTextInvList>()

        try {
            // No order is given, so pages follow the table scan; the limit string uses SQLite's
            // LIMIT a,b form, where a rows are skipped and up to b returned, e.g. offset 200 with
            // limit 100 returns rows 201 to 300.
            DatabaseHelper.getHelper(uniqueId).openReadable().query(
                    "extract_text_invlist",  // table name
                    arrayOf("extractText",
                            "textType",
                            "docList",
                            "lastModified"),  // columns to return
                    null,  // selection
                    null,  // selection args
                    null,  // group by
                    null,  // having
                    null,  // order by
                    "$offset,$limit"
            )
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        // The five-argument constructor is used, so embedding, sparseWeight and
                        // the push fields are not loaded.
                        val extractTextIndex = ExtractTextInvList(
                                uniqueId,
                                cursor.getInt(1),
                                cursor.getString(0),
                                cursor.getBlob(2),
                                cursor.getLong(3)
                        )
                        invLists.add(extractTextIndex)
                    }
                }
        } catch (e: SQLiteException) {
            DmpLog.error(TAG, "getInvLists on " + uniqueId + " with exception " + e.message)
        }
        return invLists
    }
    /**
     * COUNT() counts every row; TableAdapter.getLong is passed 0L as its default, and the long is
     * narrowed to Int.
     */
    @JvmStatic
    fun count(dbUniqueId: Int): Int {
        val sql = "SELECT COUNT() FROM extract_text_invlist"
        return TableAdapter.getLong(dbUniqueId, sql, null, 0L).toInt()
    }
    /**
     * Parenthesized so it can be joined with AND. A row passes when it has no push event (NULL or
     * 0) or when its event is 1 and lastPushTime is not after recommendNow; any other
     * lastPushEvent never passes. Example: recommendNow 1000 keeps an event-1 row at 1000 and
     * drops one at 1001.
     */
    @JvmStatic
    fun getRecommendFilter(recommendNow: Long): String {
        return  "(lastPushEvent IS NULL OR lastPushEvent=0 OR (lastPushEvent=1 AND lastPushTime<=$recommendNow))"
    }
    /**
     * Clears the push state of frozen rows whose lastPushTime is at or before threshold and
     * returns the updated count. Android binds the Boolean false as 0, the value that the frozen=1
     * selection and the frozen=0 ordering test against. The reset values are the same as in
     * resetRecords and in updateDocList with resetPush.
     */
    @JvmStatic
    fun resetFrozenRecords(dbUniqueId: Int, threshold: Long):Int{
        val values = ContentValues().apply{
            put("frozen", false)
            put("pushCount", 0)
            put("validPush", 0)
            put("invalidPush", 0)
            putNull("lastPushEvent")
            put("lastPushTime", 0L)
        }
        return TableAdapter.update(dbUniqueId, "extract_text_invlist", values, "frozen=1 AND lastPushTime<=$threshold", null)
    }
    /**
     * Each entry is matched by its textType and extractText pair, so entries whose row no longer
     * exists add nothing to the total.
     */
    @JvmStatic
    fun resetRecords(dbUniqueId: Int, invLists: List<ExtractTextInvList>):Int{
        val values = ContentValues().apply{
            put("frozen", false)
            put("pushCount", 0)
            put("validPush", 0)
            put("invalidPush", 0)
            putNull("lastPushEvent")
            put("lastPushTime", 0L)
        }
        var res = 0
        var useInvList: List<ExtractTextInvList>
        // Only textType 1 and 0 are reset, and entries with any other type are ignored. Each type
        // issues IN clauses of at most 993 placeholders, one per entry, so that with the six bound
        // values they stay within SQLite's classic limit of 999. The return value is the total
        // number of rows updated.
        for(textType in listOf(1,0)){
            useInvList = invLists.filter { inv -> inv.textType == textType }
            if(useInvList.isEmpty()){
                continue
            }
            // Example: 2000 entries of type 1 give updates of 993, 993 and 14 placeholders.
            for (chunk in useInvList.chunked(993)) {
                res += TableAdapter.update(dbUniqueId, "extract_text_invlist", values, "textType=${textType} AND extractText IN(${TableAdapter.buildPlaceholders(chunk.size)})",
                    chunk.map { inv -> inv.extractText }.toTypedArray()
                )
            }
        }
        return res
    }
    /**
     * Writes all six push fields from clickAttribute onto the row with its textType and
     * extractText. Returns false when the update reports zero or fewer rows, as when no row
     * matches.
     */
    @JvmStatic
    fun updateClickRecord(dbUniqueId: Int, clickAttribute: ExtractTextClickAttribute):Boolean{
        val values = ContentValues().apply{
            put("frozen", clickAttribute.frozen)
            put("pushCount", clickAttribute.pushCount)
            put("validPush", clickAttribute.validPush)
            put("invalidPush", clickAttribute.invalidPush)
            put("lastPushEvent", clickAttribute.lastPushEvent)
            put("lastPushTime", clickAttribute.lastPushTime)
        }
        val res = TableAdapter.update(dbUniqueId, "extract_text_invlist", values, "textType=? AND extractText=?",
            arrayOf(clickAttribute.textType.toString(),clickAttribute.extractText))
        if(res <= 0){
            DmpLog.report(TAG,"updateClickRecord failed, res=$dbUniqueId, text=${clickAttribute.extractText}")
            return false
        }
        return true
    }
    /**
     * Only updates an existing row and never inserts. With resetPush it also returns the push
     * fields to the reset state used by resetRecords, leaving the row unfrozen with zero counts.
     * Returns false when no row is updated.
     */
    @JvmStatic
    fun updateDocList(dbUniqueId: Int, extractTextInvList: ExtractTextInvList, resetPush: Boolean):Boolean{
        val values = ContentValues().apply {
            put("docList", extractTextInvList.getDocIdBytesArray())
            put("lastModified", extractTextInvList.lastModified)
            if(resetPush){
                put("frozen", false)
                put("pushCount", 0)
                put("validPush", 0)
                put("invalidPush", 0)
                putNull("lastPushEvent")
                put("lastPushTime", 0L)
            }
        }
        val res = TableAdapter.update(dbUniqueId, "extract_text_invlist", values, "textType=? AND extractText=?",
            arrayOf(extractTextInvList.textType.toString(),extractTextInvList.extractText))
        if(res <= 0){
            DmpLog.report(TAG,"updateDocList failed, res=$dbUniqueId, text=${extractTextInvList.extractText}")
            return false
        }
        return true
    }
    // Escapes quotes and LIKE wildcards so the input is matched literally
    // inside a LIKE '...' ESCAPE '\' clause.
    private fun escapeLikeString(inputStr: String): String {
        // Quotes are doubled for the SQL literal, and the backslash is doubled before % and _ are
        // escaped, so the backslashes added for those are not doubled again; for example a\b
        // becomes a\\b and matches a single backslash.
        return inputStr.replace("'", "''")
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
    }
}
