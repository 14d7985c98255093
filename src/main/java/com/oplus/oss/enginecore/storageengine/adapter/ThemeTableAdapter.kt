/*
 * Stores and queries per-document theme analysis results in a SQLite table named theme, with one
 * row per docId because docId is the primary key. A single lazily created instance serves all
 * callers, and every method reads the companion's shared databaseId when it is called. The first
 * access to the instance runs SchemaInitializer, which creates the table and a trigger that marks
 * a theme row invalid when its metainfo row's valid flag becomes 0. Writes go through
 * TableAdapter, and reads go straight to the readable database; read failures are logged and give
 * back an empty list, a partial list or null. The typeIds list is stored as one pipe-joined
 * string, so queries use four patterns to match a single id inside it.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

/**
 * description:主体分析表数据库操作适配器
 */
class ThemeTableAdapter {

    companion object {
        private const val TAG = "ThemeTableAdapter"

        /**
         * The init block runs only on the first access to value, so the schema is created against
         * whatever databaseId is set at that moment.
         */
        private val lazyInstance: Lazy<ThemeTableAdapter> = lazy { createInstance() }
        private fun createInstance(): ThemeTableAdapter = ThemeTableAdapter()

        /**
         * Stays -1 until getInstanceWithId sets it. A later call with another id redirects every
         * query but does not run createTable again.
         */
        private var databaseId = -1

        fun getInstanceWithId(databaseId: Int): ThemeTableAdapter {
            // The id must be stored before getInstance, so that a first creation builds the schema
            // in the requested database.
            setDatabaseId(databaseId)
            return getInstance()
        }

        fun getInstance(): ThemeTableAdapter =
            lazyInstance.value

        private fun setDatabaseId(databaseId: Int) {
            Companion.databaseId = databaseId
        }

    }

    /**
     * 初始化数据库
     */
    init {
        // Runs once per instance, and only one instance is ever created through getInstance.
        SchemaInitializer(databaseId).createTable()
    }

    /**
     * 主体分析record类
     */
    data class ThemeRecord(
        val docId: Int,
        val valid: Int,
        val typeIds: List<Int>,
        val score: Int,
        val createTime: Long,
        val hash: String,
        val modelVersion: Int
    )

    /**
     * 插入主体分析数据
     */
    fun saveRecord(themeRecord: ThemeRecord) {
        val value = ContentValues().apply {
            put("docId", themeRecord.docId)
            put("valid", themeRecord.valid)
            // For example, [0, 1] is stored as "0|1". An empty list is stored as "", which the
            // readers turn back into an empty list.
            put("typeIds", themeRecord.typeIds.joinToString("|"))
            put("score", themeRecord.score)
            put("createTime", themeRecord.createTime)
            put("hash", themeRecord.hash)
            put("modelVersion", themeRecord.modelVersion)
        }

        /**
         * The docId selection is passed as the key that identifies this document's existing row.
         */
        TableAdapter.insertOrUpdate(
            databaseId,
            "theme",
            value,
            "docId=?",
            arrayOf(themeRecord.docId.toString())
        )
    }

    /**
     * 批量插入主体分析数据
     */
    fun saveRecords(themeRecords: List<ThemeRecord>) {
        // Each record is written by its own saveRecord call; no shared transaction is opened here.
        if (themeRecords.isNotEmpty()) {
            for (themeRecord in themeRecords) {
                saveRecord(themeRecord)
            }
        }
    }

    /**
     * 删除全部主体分析数据
     */
    fun clearRecords() {
        // A null selection removes every row of theme.
        TableAdapter.delete(databaseId, "theme", null, null)
    }

    /**
     * 删除无效的主体数据
     */
    fun deleteInvalidRecords() {
        // This also removes rows that the metainfo trigger set to valid 0.
        TableAdapter.delete(
            databaseId,
            "theme",
            "valid=?",
            arrayOf("0")
        )
    }

    /**
     * description:删除有效的typeId为0的记录
     */
    fun deleteValidTypeZeroRecords() {
        // This uses exact equality, so only rows whose typeIds is exactly "0" are removed; a row
        // holding "0|1" stays.
        TableAdapter.delete(
            databaseId,
            "theme",
            "typeIds = ? AND valid=?",
            arrayOf("0", "1")
        )
    }

    /**
     * description:从theme表查询有效记录的docId
     */
    @SuppressLint("Range")
    fun getAllValidDocIds(): List<Int> {
        val whereArgs = arrayOf("1")
        val docIds = mutableListOf<Int>()
        try {
            DatabaseHelper.getHelper(databaseId).getReadableDb().query(
                "theme",
                arrayOf("docId"),
                "valid=?",
                whereArgs,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The value is read as a long and then narrowed to Int.
                    val docId = cursor.getLong(cursor.getColumnIndex("docId")).toInt()
                    docIds.add(docId)
                }
            }
            DmpLog.debug(TAG, "getAllValidDocIds: found ${docIds.size} valid docIds")
        } catch (e: Exception) {
            // On failure, the ids collected before the exception are still returned.
            DmpLog.error(TAG, "getAllValidDocIds error: ${e.message}")
        }
        return docIds
    }

    /**
     * description:根据typeId查询符合条件的docId列表
     */
    @SuppressLint("Range")
    fun getDocIdsByTypeId(typeId: Int): List<Int> {
        // These patterns match the id as the only, first, middle or last element. For typeId 3 and
        // a stored "13|3", only "%|3" matches, and "13" alone matches none of them.
        val whereArgs = arrayOf(
            typeId.toString(),
            "$typeId|%",
            "%|$typeId|%",
            "%|$typeId",
            "1"
        )

        val docIds = mutableListOf<Int>()
        try {
            DatabaseHelper.getHelper(databaseId).getReadableDb().query(
                "theme",
                arrayOf("docId"),
                "(typeIds = ? OR typeIds LIKE ? OR typeIds LIKE ? OR typeIds LIKE ?) AND valid=?",
                whereArgs,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val docId = cursor.getLong(cursor.getColumnIndex("docId")).toInt()
                    docIds.add(docId)
                }
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "getDocIdsByTypeId error: ${e.message}")
        }
        return docIds
    }

    /**
     * description: TypeId映射为名字
     */
    fun mapTypeIdsToNames(typeIds: List<Int>?): List<String> {
        val labels = mutableListOf<String>()

        // A null or empty input gives an empty list.
        if (typeIds.isNullOrEmpty()) return labels

        for (typeId in typeIds) {
            // Ids other than 0 and 1 are logged and dropped, so the result can be shorter than the
            // input; duplicates are kept.
            when (typeId) {
                0 -> labels.add("worthless")
                1 -> labels.add("valuable")
                else -> DmpLog.debug(TAG, "unsupported typeId:$typeId")
            }
        }
        // Returns a read-only copy of the working list.
        return labels.toList()
    }

    /**
     * description: 根据docId查询主体记录
     */
    @SuppressLint("Range")
    fun getThemeRecordByDocId(docId: Int): ThemeRecord? {
        val whereArgs = arrayOf(docId.toString())
        try {
            // A null column array selects all columns, which the record mapping below needs.
            DatabaseHelper.getHelper(databaseId).getReadableDb().query(
                "theme",
                null,
                "docId=?",
                whereArgs,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // Returning from inside use still closes the cursor. Only the first matching
                    // row is read.
                    return ThemeRecord(
                        docId = cursor.getLong(cursor.getColumnIndex("docId")).toInt(),
                        valid = cursor.getLong(cursor.getColumnIndex("valid"))
                            .toInt(),
                        typeIds = (cursor.getString(cursor.getColumnIndex("typeIds")) ?: "")
                            .let {
                                if (it.isNotEmpty()) {
                                    // "0|1" becomes [0, 1]. A non-numeric part throws
                                    // NumberFormatException, which is caught below, and the method
                                    // then returns null.
                                    it.split("|").map { id -> id.toInt() }
                                } else {
                                    emptyList()
                                }

                            },
                        score = cursor.getLong(cursor.getColumnIndex("score"))
                            .toInt(),
                        createTime = cursor.getLong(cursor.getColumnIndex("createTime")),
                        hash = cursor.getString(cursor.getColumnIndex("hash"))
                            ?: "",
                        modelVersion = cursor.getInt(cursor.getColumnIndex("modelVersion"))
                    )
                }
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "getThemeRecordByDocId error: ${e.message}")
        }
        // Reached when no row exists or the read failed.
        return null
    }

    /**
     * description: 查询typeId为0的全部记录
     */
    @SuppressLint("Range")
    fun getThemeRecordsWithTypeIdZero(): List<ThemeRecord> {
        // Uses the same four-pattern match for id 0 with valid=1, so rows such as "0|1" are
        // included here, unlike deleteValidTypeZeroRecords.
        val whereArgs = arrayOf("0", "0|%", "%|0|%", "%|0", "1")
        val records = mutableListOf<ThemeRecord>()
        try {
            DatabaseHelper.getHelper(databaseId).getReadableDb().query(
                "theme",
                null,
                "(typeIds = ? OR typeIds LIKE ? OR typeIds LIKE ? OR typeIds LIKE ?) AND valid=?",
                whereArgs,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val record = ThemeRecord(
                        docId = cursor.getLong(cursor.getColumnIndex("docId")).toInt(),
                        valid = cursor.getLong(cursor.getColumnIndex("valid"))
                            .toInt(),
                        typeIds = (cursor.getString(cursor.getColumnIndex("typeIds")) ?: "")
                            .let {
                                if (it.isNotEmpty()) {
                                    it.split("|").map { id -> id.toInt() }
                                } else {
                                    emptyList()
                                }
                            },
                        score = cursor.getLong(cursor.getColumnIndex("score"))
                            .toInt(),
                        createTime = cursor.getLong(cursor.getColumnIndex("createTime")),
                        hash = cursor.getString(cursor.getColumnIndex("hash"))
                            ?: "",
                        modelVersion = cursor.getInt(cursor.getColumnIndex("modelVersion"))
                    )
                    records.add(record)
                }
            }
            DmpLog.debug(TAG, "getThemeRecordsWithTypeIdZero: found ${records.size} records")
        } catch (e: Throwable) {
            // This catches Throwable rather than Exception, and the records built before the
            // failure are returned.
            DmpLog.error(TAG, "getThemeRecordsWithTypeIdZero error: ${e.message}")
        }
        return records
    }

    /**
     * description: 查询还未被theme分析过的文档
     */
    fun queryUnthemedMetaInfo(): Cursor? {
        val currentDate = System.currentTimeMillis() / 1000
        // The LEFT JOIN with t.docId IS NULL keeps only the valid metainfo rows that have no theme
        // row yet, ordered by date_modifiedCom.
        val sql = "SELECT m.* FROM metainfo m " +
                "LEFT JOIN theme t ON m.docID = t.docId\n" +
                "WHERE m.valid = 1 \n" +
                "AND t.docId IS NULL\n" +
                "ORDER BY m.date_modifiedCom"

        // The cursor is not wrapped in use here, so closing it is left to the caller.
        return MetaInfoTableAdapter.executeRawQuery(databaseId, sql)
    }

    /**
     * description:主体分析表数据库初始化
     */
    class SchemaInitializer(database: Int) {

        /**
         * The helper is resolved once from the id given at construction.
         */
        private val database = DatabaseHelper.getHelper(database)

        fun createTable() {
            // IF NOT EXISTS makes repeated runs leave an existing table untouched.
            val sql =
                "CREATE TABLE IF NOT EXISTS theme(" + "docId INTEGER PRIMARY KEY," +
                        "valid INTEGER NOT NULL DEFAULT 0," + "typeIds TEXT NOT NULL," +
                        "score INTEGER NOT NULL DEFAULT 0," + "createTime INTEGER NOT NULL DEFAULT 0," +
                        "hash TEXT NOT NULL DEFAULT ''," + "modelVersion INTEGER NOT NULL DEFAULT 0" + ");"
            DmpLog.info(TAG, "createTableIfNotExist sql:$sql")
            database.openWritable().execSQL(sql)
            // The trigger is created after the table because the trigger body updates theme.
            createTrigger()
        }

        private fun createTrigger() {
            // When an update sets metainfo.valid to 0, the theme row with the same docId gets
            // valid 0, and deleteInvalidRecords can later remove it.
            val sql = ("CREATE TRIGGER IF NOT EXISTS theme_valid_with_metainfo_trigger AFTER UPDATE OF valid ON metainfo"
                    + " WHEN NEW.valid=0 BEGIN" + " UPDATE theme SET valid = 0 WHERE docId=old.docId;" + " END;")
            DmpLog.info(TAG, "createThemeTableTrigger:$sql")
            database.openWritable().execSQL(sql)
        }
    }
}
