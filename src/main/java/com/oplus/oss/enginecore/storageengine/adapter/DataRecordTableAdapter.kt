/*
 * Reads and writes the dataRecord table of one database, where each row holds a docID, a
 * deleteFlag of 1 or 0, and the record's serialized content. Writes and deletes go through
 * TableAdapter. Reads open a readable database from DatabaseHelper and rebuild each row as a
 * ResolvingDataRecord, using the index config of the same dbId. Every method takes the dbId per
 * call, so the object keeps no state besides its log tag.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import android.content.ContentValues
import com.oplus.oss.common.exception.DatabaseReadWriteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.base.ResolvingDataRecord
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

/**
 * The adapter of dataRecord table.
 */
object DataRecordTableAdapter {
    private val TAG = "DataRecordTableAdapter"

    /**
     * add unique data records
     */
    @JvmStatic
    fun addDataRecord(dbId: Int, docID: Int, dataRecord: DataRecord): Boolean {
        val values = ContentValues()
        values.put("docID", docID)
        values.put("deleteFlag", if (dataRecord.isDeleted) 1 else 0)
        val dataRecordStr = dataRecord.serialize()
        // A record that serializes to null or to an empty string is never written: the method
        // returns false without logging, and no row is touched.
        if (dataRecordStr == null || dataRecordStr.isEmpty()) {
            return false
        }
        values.put("content", dataRecordStr)
        // The result of insertOrUpdate is returned unchanged, and a failure is only logged here.
        val insertOrUpdateFlag = TableAdapter.insertOrUpdate(
            dbId, "dataRecord", values, null, null
        )
        if (!insertOrUpdateFlag) {
            DmpLog.error(TAG, "addNewDataRecord: write failed")
        }
        return insertOrUpdateFlag
    }

    /**
     * clear data records
     */
    @JvmStatic
    fun clearDataRecords(dbId: Int) {
        TableAdapter.delete(dbId, "dataRecord", null, null)
    }

    /**
     * delete unique data records
     */
    @JvmStatic
    fun deleteDataRecords(dbId: Int, docIDs: List<Int>): Boolean {
        // Selection args must be strings, so the ids are converted; for example [3, 7] gives args
        // ["3", "7"] and a condition built from buildPlaceholders(2).
        val docsArray = Array(docIDs.size) { docIDs[it].toString() }
        val condition = "docID IN(${TableAdapter.buildPlaceholders(docsArray.size)})"
        try {
            TableAdapter.delete(dbId, "dataRecord", condition, docsArray)
        } catch (e: DatabaseReadWriteException) {
            DmpLog.error(TAG, "deleteDataRecord: delete failed")
            return false
        }
        return true
    }

    /**
     * get all data records
     * array list of data record
     */
    @JvmStatic
    fun getAllDataRecords(dbId: Int, limit: Int): List<DataRecord>? {
        // The index config is fetched once, before the query, and reused to deserialize every row.
        val indexConfig = ConfigManager.getInstance().getIndexConfig(dbId)
        val dataRecords: MutableList<DataRecord> = ArrayList()
        try {
            val db = DatabaseHelper.getHelper(dbId).openReadable()
            // The limit string "0," + limit means offset 0 and at most limit rows, so limit 50
            // gives "0,50": the first 50 rows by ascending docID.
            db.query(
                "dataRecord",
                arrayOf("docID", "deleteFlag", "content"),
                null,
                null,
                null,
                null,
                "docID ASC",
                "0," + limit
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val docIDIndex = cursor.getColumnIndex("docID")
                    val deleteFlagIndex = cursor.getColumnIndex("deleteFlag")
                    val contentIndex = cursor.getColumnIndex("content")
                    val docID = cursor.getInt(docIDIndex)
                    val deleteFlag = cursor.getInt(deleteFlagIndex)
                    // Only the exact value 1 counts as deleted; any other stored value is read as
                    // a live record.
                    val isDeleted = deleteFlag == 1
                    val dataRecordStr = cursor.getString(contentIndex)

                    val dataRecord = ResolvingDataRecord(docID)
                    // The deleted mark is set before deserialize, so it does not depend on the
                    // parse result.
                    if (isDeleted) {
                        dataRecord.markDeleted()
                    }
                    // A row whose deserialize returns null is skipped silently, so the list can be
                    // shorter than the number of rows read.
                    val resolvingResult = dataRecord.deserialize(indexConfig, dataRecordStr)
                    if (resolvingResult != null) {
                        dataRecords.add(dataRecord)
                    }
                }
                cursor.close()
            }
            // An empty table gives an empty list, while any exception gives null, so callers can
            // tell a failure from no rows.
            return dataRecords
        }catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "getAllDataRecord error", e)
            return null
        }
    }

    /**
     * get the count of data records
     */
    @JvmStatic
    fun getDataRecordCount(dbId: Int): Int {
        var count = 0
        // The query runs outside the try, so a failure to open or query the database reaches the
        // caller instead of being logged.
        val cursor =
            DatabaseHelper.getHelper(dbId).openReadable().rawQuery("SELECT count(*) FROM dataRecord", null)
        try {
            if (!cursor.moveToNext()) {
                return 0
            }
            count = cursor.getInt(0)
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(TAG, "getDataRecordCount from database fail", e)
        } finally {
            cursor.close()
        }
        return count
    }

}
