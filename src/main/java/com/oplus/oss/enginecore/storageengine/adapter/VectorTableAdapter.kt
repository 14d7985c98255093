/*
 * Stores and reads embedding vectors in two tables: docvector, keyed by docID, and chunkvector,
 * keyed by chunkID, chosen by the isDoc flag. Inserts replace a conflicting row instead of
 * failing. Reads scan by rowid: getRowIdRange gives the lowest and highest rowid, and
 * queryVectorRows returns a cursor over a half-open rowid range, skipping empty embeddings. The
 * caller owns and must close that cursor. Deletion either clears both tables or removes only the
 * vectors whose chunkinfo rows have valid=1. All members sit in the companion and take the dbId
 * per call, so no state is shared.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import com.oplus.oss.enginecore.storageengine.item.VectorData

/**
 * The adapter of the chunk vector and doc vector tables.
 */
class VectorTableAdapter {
    companion object {
        private val TAG = "ChunkVectorTableAdapter"

        /*
         * Insert the vector into the database
         */
        fun insertVector(
            dbId: Int,
            vectorData: VectorData,
            isDoc: Boolean,
        ): Boolean {
            // Both branches fill the same field, embedding and optional sparseweight columns; only
            // the key column and the table name differ.
            val values = ContentValues()
            val insertTableName: String = if (isDoc) {
                values.put("docID", vectorData.id)
                values.put("field", vectorData.fieldId)
                values.put("embedding", vectorData.vector)
                // sparseweight is added only when it is non-null. A replacing insert writes a
                // whole new row, so an older sparseweight is not carried over.
                vectorData.sparseWeight?.run {
                    values.put("sparseweight", this)
                }
                "docvector"
            } else {
                values.put("chunkID", vectorData.id)
                values.put("field", vectorData.fieldId)
                values.put("embedding", vectorData.vector)
                vectorData.sparseWeight?.run {
                    values.put("sparseweight", this)
                }
                "chunkvector"
            }
            try {
                // insertWithOnConflict returns -1 on error. CONFLICT_REPLACE replaces an existing
                // row that violates a unique constraint instead of rejecting the new one.
                if (DatabaseHelper.getHelper(dbId).openWritable().insertWithOnConflict(
                        insertTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE
                    ) == -1L
                ) {
                    DmpLog.error(TAG, "Insert table %$insertTableName failed")
                    return false
                }
                return true
            } catch (e: Exception) {
                DmpLog.errorWithThrowable(TAG, "Insert table %$insertTableName failed", e)
                return false
            }
        }

        fun clearVectors(dbId: Int): Boolean {
            DmpLog.info(TAG, "clear table:$dbId")
            // Null conditions are passed for both tables, and the method returns true whatever the
            // deletes do.
            val chunkDelCondition: String? = null
            val chunkDelArgs: Array<String>? = null
            TableAdapter.delete(
                dbId,
                "chunkvector", chunkDelCondition, chunkDelArgs
            )
            val docDelCondition: String? = null
            val docDelArgs: Array<String>? = null
            TableAdapter.delete(
                dbId,
                "docvector", docDelCondition, docDelArgs
            )
            return true
        }

        /**
         * The first statement deletes chunk vectors whose chunkID is in a chunkinfo row with
         * valid=1. The second deletes doc vectors whose docID appears in any such row. The two
         * statements run separately, so if the second throws, the first deletion remains.
         */
        fun deleteValidVectors(dbId: Int) {
            val sql = StringBuilder()
                .append("DELETE FROM ")
                .append("chunkvector")
                .append(" where ")
                .append("chunkID")
                .append(" ")
                .append("in (SELECT ")
                .append("chunkID")
                .append(" FROM ")
                .append("chunkinfo")
                .append(" ")
                .append("WHERE ")
                .append("valid")
                .append("=1)")
            DatabaseHelper.getHelper(dbId).openWritable().execSQL(sql.toString())
            // The builder is cleared and reused for the second statement.
            sql.clear()
            sql.append("DELETE FROM ")
                .append("docvector")
                .append(" where ")
                .append("docID")
                .append(" ")
                .append("in (SELECT ")
                .append("docID")
                .append(" FROM ")
                .append("chunkinfo")
                .append(" ")
                .append("WHERE ")
                .append("valid")
                .append("=1)")
            DatabaseHelper.getHelper(dbId).openWritable().execSQL(sql.toString())
        }

        @SuppressLint("Range")
        fun getRowIdRange(dbId: Int, isDoc: Boolean): IntArray {
            val tableName = if (isDoc) "docvector" else "chunkvector"
            // Two scalar subqueries return the smallest and largest rowid in a single row; on an
            // empty table both are NULL.
            val sql = """
                SELECT 
                    (SELECT ROWID FROM $tableName ORDER BY ROWID ASC LIMIT 1) as min_rowid,
                    (SELECT ROWID FROM $tableName ORDER BY ROWID DESC LIMIT 1) as max_rowid
            """.trimIndent()

            DatabaseHelper.getHelper(dbId).openReadable().rawQuery(sql, null).use {
                if (it.moveToFirst()) {
                    val minCol = it.getColumnIndex("min_rowid")
                    val maxCol = it.getColumnIndex("max_rowid")
                    // A NULL or missing column becomes 0, so an empty table gives [0, 0], the same
                    // as the fallback below. Rows with rowids 5 to 120 give [5, 120].
                    val minRowId = if (minCol >= 0 && !it.isNull(minCol)) it.getInt(minCol) else 0
                    val maxRowId = if (maxCol >= 0 && !it.isNull(maxCol)) it.getInt(maxCol) else 0
                    return intArrayOf(minRowId, maxRowId)
                }
            }
            return intArrayOf(0, 0)
        }

        fun queryVectorRows(
            dbId: Int,
            isDoc: Boolean,
            columnNames: Array<String>,
            rangeStart: Int,
            rangeEnd: Int,
        ): Cursor {
            val tableName = if (isDoc) "docvector" else "chunkvector"
            val conditionBuilder = StringBuilder()
            // The range is half-open: rangeStart is included and rangeEnd is excluded. To cover
            // [5, 120], a caller passes 5 and 121. Rows whose embedding is NULL or zero-length are
            // left out.
            conditionBuilder.append(" rowid >= ? AND rowid < ? ")
            conditionBuilder.append(" AND ")
                .append(" ")
                .append("embedding")
                .append(" NOT NULL AND length(")
                .append("embedding")
                .append(") > 0")
            val conditionArgs = arrayOf(rangeStart.toString(), rangeEnd.toString())

            // Only SQLiteException is wrapped, with code 100002; any other exception passes
            // through unchanged.
            return try {
                DatabaseHelper.getHelper(dbId).openReadable().query(
                    tableName,
                    columnNames,
                    conditionBuilder.toString(),
                    conditionArgs,
                    null,
                    null,
                    null,
                    null
                )
            } catch (e: SQLiteException) {
                throw DatabaseReadWriteException(e, 100002)
            }
        }

        fun countVectors(dbId: Int, isDoc: Boolean): Int {
            val conditionArgs: Array<String>? = null
            val tableName = if (isDoc) "docvector" else "chunkvector"
            // The long result from TableAdapter.getLong is narrowed to Int.
            return TableAdapter.getLong(
                dbId,
                "SELECT count(*) FROM $tableName",
                conditionArgs,
                0
            ).toInt()
        }
    }
}
