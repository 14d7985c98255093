/*
 * Keeps an exception table of key/value records, each tied to an identification and a valid flag,
 * in the database chosen by the companion's shared dbId. The single instance is created lazily,
 * and its init creates the table together with a trigger on metainfo. Every method reads dbId at
 * call time, so a later initForDb redirects all following calls to another database. Reads return
 * only rows with valid=1, and clearInvalidExceptions removes rows with valid=0, including rows the
 * trigger has invalidated.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.annotation.SuppressLint
import android.content.ContentValues
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

class ExceptionTableAdapter {

    /**
     * Runs once, on first access to instance. The table and trigger are created for the dbId set at
     * that moment; initForDb creates them for a later dbId.
     */
    init {
        ExceptionTableSchema(dbId).createExceptionTable()
    }

    /**
     * Each field maps onto one column of the same name, except handleType, which is stored in
     * handle_type.
     */
    data class ExceptionRecord(
        val identification: String,
        val valid: Int,
        val key: String,
        val value: Long,
        val type: String,
        val handleType: String
    )

    fun addException(exceptionRecord: ExceptionRecord) {
        val values = ContentValues()
        values.put("identification", exceptionRecord.identification)
        values.put("valid", exceptionRecord.valid)
        values.put("key", exceptionRecord.key)
        values.put("value", exceptionRecord.value)
        values.put("type", exceptionRecord.type)
        values.put("handle_type", exceptionRecord.handleType)
        /**
         * The caller's valid value is written as given; the column default of 0 only applies when
         * valid is omitted. The result of insertOrUpdate is ignored, so a failed write is not
         * reported to the caller.
         */
        TableAdapter.insertOrUpdate(
            dbId,
            "exception",
            values,
            null,
            null
        )
    }

    fun clearInvalidExceptions() {
        val condition = "valid=?"
        val conditionArgs = arrayOf("0")
        TableAdapter.delete(
            dbId, "exception",
            condition,
            conditionArgs
        )
    }

    /**
     * Removes every row with this key, whatever its identification or valid flag.
     */
    fun deleteException(key: String) {
        val condition = "key=?"
        val conditionArgs = arrayOf(key)
        TableAdapter.delete(
            dbId, "exception",
            condition,
            conditionArgs
        )
    }

    @SuppressLint("Range")
    fun getAllExceptionMap(): Map<String, Long> {
        // Rows are collected by key, so when several valid rows share a key, the last one read
        // wins; with no ORDER BY, which row that is is not fixed.
        val allExceptionMap: MutableMap<String, Long> = HashMap()
        val condition = "valid=?"
        val conditionArgs = arrayOf("1")
        try {
            DatabaseHelper.getHelper(dbId).openReadable().query(
                "exception",
                arrayOf("key", "value"),
                condition,
                conditionArgs, null, null, null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    allExceptionMap[cursor.getString(cursor.getColumnIndex("key"))] =
                        cursor.getLong(cursor.getColumnIndex("value"))
                }
            }
            return allExceptionMap
        } catch (e: Exception) {
            // Any failure is logged and rethrown wrapped as DatabaseReadWriteException with code
            // 5047.
            DmpLog.error(TAG, "getAllExceptionMap error: ${e.message}")
            throw DatabaseReadWriteException(e, 5047)
        }
    }

    companion object {
        private const val TAG = "ExceptionTableAdapter"
        /**
         * Every instance method uses this value, which stays -1 until initForDb sets it.
         */
        private var dbId = -1  // 初始化为无效值
        /**
         * The Lazy object is kept separately so initForDb can check isInitialized without forcing
         * creation.
         */
        private val instanceLazy = lazy { ExceptionTableAdapter() }
        val instance: ExceptionTableAdapter by instanceLazy

        /**
         * Calling this later switches the dbId used by the methods and creates the table and
         * trigger in the new database.
         */
        fun initForDb(dbId: Int): ExceptionTableAdapter {
            // For example, if the instance already exists for db 1, initForDb(2) sets dbId to 2
            // and creates the schema in db 2, and a second initForDb(2) skips that step. If the
            // instance does not exist yet, the access at return runs init with the new dbId, so
            // the schema is created only once.
            val previousDbId = Companion.dbId
            Companion.dbId = dbId
            if (instanceLazy.isInitialized() && previousDbId != dbId) {
                ExceptionTableSchema(dbId).createExceptionTable()
            }
            return instance
        }
    }

    /**
     * The helper is bound at construction, so a schema object keeps working on the dbId it was
     * given even if the shared dbId changes later.
     */
    private class ExceptionTableSchema(dbId: Int) {
        private val databaseHelper: DatabaseHelper

        init {
            databaseHelper = DatabaseHelper.getHelper(dbId)
        }

        /**
         * Create a trigger for the exception table. This trigger used to
         * set the exception record is invalid if valid of the corresponding
         * metainfo record is updated to 0.
         *
         */
        fun createExceptionTrigger() {
            // The trigger fires after a metainfo row's valid is updated to 0 and sets valid to 0
            // on every exception row with the same identification. IF NOT EXISTS makes repeated
            // calls harmless.
            val createExceptionTableTrigger = (
                    "CREATE TRIGGER IF NOT EXISTS exception_valid_with_metainfo_trigger AFTER UPDATE OF valid ON "
                            + "metainfo" + " WHEN NEW." + "valid" + "=0 BEGIN" +
                            " UPDATE " + "exception" +
                            " SET " + "valid" + " = 0 " +
                            "WHERE " + "identification" + "=old." + "identification" + ";" +
                            " END;"
                    )
            DmpLog.info(TAG, "createExceptionTableTrigger:$createExceptionTableTrigger")
            databaseHelper.openWritable().execSQL(createExceptionTableTrigger)
        }

        /**
         * Create the exception table if it doesn't exist, then its trigger.
         *
         */
        fun createExceptionTable() {
            // The table has no primary key or unique constraint, so duplicate keys and
            // identifications can coexist, and valid defaults to 0 when it is not given.
            val sql = "CREATE TABLE IF NOT EXISTS " +
                    "exception" + "(" +
                    "identification" + " TEXT NOT NULL," +
                    "valid" + " INTEGER NOT NULL DEFAULT 0," +
                    "key" + " TEXT NOT NULL," +
                    "value" + " INTEGER," +
                    "type" + " TEXT," +
                    "handle_type" + " TEXT" +
                    ");"
            DmpLog.info(TAG, "createTableIfNotExist sql:" + sql)
            databaseHelper.openWritable().execSQL(sql)
            // The table is created first because the trigger body updates it.
            createExceptionTrigger()
        }
    }
}
