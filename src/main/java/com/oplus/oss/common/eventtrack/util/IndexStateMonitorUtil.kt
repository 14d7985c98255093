/*
 * Builds a per-resource index health string by counting valid metadata rows and then checking how
 * many of those documents and their chunks have rows in the chunkinfo, docvector and chunkvector
 * tables. loadValidMetaInfo fills validDocIds and modifiedTimes, which the document counts read.
 * getValidChunkInfoSize fills validChunkIds, which getValidChunkVectorSize reads, so the call
 * order in getIndexState matters. The three maps are shared object state keyed by resource, and
 * each run overwrites them. ID lists are queried in batches through queryInBatches, and a
 * SQLiteException is logged while the counts gathered so far are kept.
 */
package com.oplus.oss.common.eventtrack.util

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseHelper

object IndexStateMonitorUtil {
    private const val TAG: String = "IndexStateMonitorUtil"
    // SQLite's default limit on bound parameters per statement before version 3.32.
    private const val MAX_BOUND_ARGS = 999
    /**
     * Doc IDs of the metainfo rows that passed the valid selection, per resource; written by
     * loadValidMetaInfo and read by the doc and chunk-info counts.
     */
    val validDocIds: MutableMap<String, List<String>> = mutableMapOf()
    /**
     * Chunk IDs found in chunkinfo for the valid doc IDs, per resource; written by
     * getValidChunkInfoSize and read by getValidChunkVectorSize.
     */
    var validChunkIds: MutableMap<String, List<String>> = mutableMapOf()
    /**
     * Largest value of the resource's time column, as a string, or empty when no rows were read.
     */
    var modifiedTimes: MutableMap<String, String> = mutableMapOf()

    @JvmStatic
    fun getIndexState(resource: String): String {
        val resourceId = ConfigManager.getInstance().getResourceId(resource)
        // A resourceId of -1 means the resource is not configured, so no counts are taken.
        if (resourceId == -1) return ""

        // This has to run first, and chunkInfoSize has to come before chunkVectorSize, because
        // each step fills a map that the next one reads.
        val totalMeta = loadValidMetaInfo(resource, resourceId)
        val docIndexSize = getValidDocIndexSize(resource, resourceId)
        val docVectorSize = getValidDocVectorSize(resource, resourceId)
        val chunkInfoSize = getValidChunkInfoSize(resource, resourceId)
        val chunkVectorSize = getValidChunkVectorSize(resource, resourceId)

        // -1 means getValidSelection or getTimeColumn did not know the resource, and the counts
        // above are then discarded.
        if (totalMeta == -1) return ""

        // Example: 10 valid docs, 8 with chunkinfo rows, 7 with doc vectors, and 38 vectors for 40
        // chunks give "[gallery]:8/10,7/10,38/40,modifiedTime:…".
        val indexState =
            "[${resource}]:${docIndexSize}/${totalMeta},${docVectorSize}/${totalMeta},$chunkVectorSize/$chunkInfoSize," +
                    "modifiedTime:${modifiedTimes[resource]}"

        DmpLog.debug(TAG, "indexState: $indexState")
        return indexState
    }

    @JvmStatic
    fun getValidSelection(resource: String): String {
        // The "invalidResource" sentinel for unknown resources is compared against in
        // loadValidMetaInfo.
        return when (resource) {
            "com.oplus.aimemory#billsDonate_Bills" -> buildValidCondition("amountCom")
            "com.oneplus.note#note", "com.coloros.note#note" -> buildValidCondition("textCom")
            "com.oneplus.note#todo" -> buildValidCondition("contentCom")
            "com.coloros.note#todo" -> buildValidCondition("contentCom")
            "calendarTodo" -> buildValidCondition("contentCom")
            "gallery" -> buildValidCondition("ocrCom")
            "calendar" -> buildValidCondition("nameCom")
            "file" -> buildValidCondition("highlight")
            "settings" -> buildValidCondition("data_titleCom")
            "com.oplus.aimemory#donate_AIMemory" -> buildValidCondition("titleSummaryCom")
            else -> "invalidResource"
        }
    }

    @JvmStatic
    fun buildValidCondition(column: String): String {
        // For "ocrCom" this yields "valid = 1 AND ocrCom IS NOT NULL AND ocrCom != ''", so rows
        // whose content column is null or empty are excluded.
        return "valid = 1 AND $column IS NOT NULL AND $column != ''"
    }

    @JvmStatic
    fun getTimeColumn(resource: String): String {
        // Gives the column whose maximum becomes modifiedTimes[resource], with the same sentinel
        // for unknown resources.
        return when (resource) {
            "com.oplus.aimemory#billsDonate_Bills" -> "updateTimeCom"
            "com.oneplus.note#note" -> "update_timeCom"
            "com.oneplus.note#todo" -> "update_timeCom"
            "com.coloros.note#note" -> "update_timeCom"
            "com.coloros.note#todo" -> "update_timeCom"
            "calendarTodo" -> "update_timeCom"
            "gallery" -> "date_modifiedCom"
            "calendar" -> "lastDateCom"
            "file" -> "lastModifiedCom"
            "settings" -> "lastModified"
            "com.oplus.aimemory#donate_AIMemory" -> "updateTimeCom"
            else -> "invalidResource"
        }
    }

    @JvmStatic
    @SuppressLint("Range")
    fun getValidChunkInfoSize(resource: String, resourceId: Int): Int {
        val docIds = validDocIds[resource]
        // With no valid doc IDs this returns 0 without querying and leaves validChunkIds
        // untouched.
        if (docIds.isNullOrEmpty()) return 0

        // The list is queried in batches (queryInBatches) to stay within SQLite's bound-parameter
        // limit.
        val validChunkIdList = mutableListOf<String>()

        try {
            queryInBatches(resourceId, "chunkinfo", arrayOf("docID", "chunkID"), "docID", docIds) { cursor ->
                while (cursor.moveToNext()) {
                    val valIdx = cursor.getColumnIndex("chunkID")
                    val scannedValue = cursor.getString(valIdx)
                    validChunkIdList.add(scannedValue)
                }
            }
        } catch (e: SQLiteException) {
            // On an error, the chunk IDs read before the failure are still stored and counted
            // below.
            DmpLog.error(TAG, "Database exception when getValidChunkInfoSize: ${e.message}")
        }

        DmpLog.debug(TAG, "number of valid chunk info for [$resource]: ${validChunkIdList.size}")
        // This list sets exactly which chunk IDs getValidChunkVectorSize will look up.
        validChunkIds[resource] = validChunkIdList
        return validChunkIdList.size
    }

    /**
     * Queries [table] for the rows whose [idColumn] is one of [ids], in batches of at most
     * MAX_BOUND_ARGS bound parameters, handing each batch's cursor to [read]. A SQLiteException
     * reaches the caller.
     */
    private fun queryInBatches(
        resourceId: Int,
        table: String,
        columns: Array<String>,
        idColumn: String,
        ids: List<String>,
        read: (Cursor) -> Unit
    ) {
        // Example: 2,500 IDs become batches of 999, 999 and 502, each run as a separate query.
        for (batch in ids.chunked(MAX_BOUND_ARGS)) {
            // There is one placeholder per ID, so a batch of three gives "docID IN (?,?,?)".
            val selection = "$idColumn IN (${batch.joinToString(",") { "?" }})"
            // use closes each batch's cursor once read returns or throws.
            DatabaseHelper.getHelper(resourceId).getReadableDb()
                .query(table, columns, selection, batch.toTypedArray(), null, null, null)
                .use(read)
        }
    }

    @JvmStatic
    fun getValidChunkVectorSize(resource: String, resourceId: Int): Int {
        val chunkIds = validChunkIds[resource]
        var count = 0
        if (!chunkIds.isNullOrEmpty()) {
            try {
                // Adds each batch's row count, so a chunkID with several chunkvector rows counts
                // more than once.
                queryInBatches(resourceId, "chunkvector", arrayOf("chunkID"), "chunkID", chunkIds) { cursor ->
                    count += cursor.count
                }
            } catch (e: SQLiteException) {
                DmpLog.error(TAG, "Database exception when getValidChunkVectorSize: ${e.message}")
            }
            DmpLog.debug(TAG, "Number of valid chunk vector for [$resource]: $count")
        }
        return count
    }

    @JvmStatic
    fun getValidDocIndexSize(resource: String, resourceId: Int): Int {
        val docIds = validDocIds[resource]
        var count = 0
        if (!docIds.isNullOrEmpty()) {
            try {
                // Passing "DISTINCT docID" as the column makes the query return each matching doc
                // ID at most once within a batch, however many chunks it has.
                queryInBatches(resourceId, "chunkinfo", arrayOf("DISTINCT docID"), "docID", docIds) { cursor ->
                    count += cursor.count
                }
            } catch (e: SQLiteException) {
                DmpLog.error(TAG, "Database exception when getValidDocIndexSize: ${e.message}")
            }
            DmpLog.debug(TAG, "Number of valid doc index for [$resource]: $count")
        }
        return count
    }

    @JvmStatic
    fun getValidDocVectorSize(resource: String, resourceId: Int): Int {
        val docIds = validDocIds[resource]
        var count = 0
        if (!docIds.isNullOrEmpty()) {
            try {
                // Counts docvector rows matching the valid doc IDs, one per row.
                queryInBatches(resourceId, "docvector", arrayOf("docID"), "docID", docIds) { cursor ->
                    count += cursor.count
                }
            } catch (e: SQLiteException) {
                DmpLog.error(TAG, "Database exception when getValidDocVectorSize: ${e.message}")
            }
            DmpLog.debug(TAG, "Number of valid doc vector for [$resource]: $count")
        }
        return count
    }

    @JvmStatic
    @SuppressLint("Range")
    fun loadValidMetaInfo(resource: String, resourceId: Int): Int {
        val selection = getValidSelection(resource)
        // The checks return -1 before any query runs, so the maps keep their earlier values for
        // this resource.
        if (selection == "invalidResource") return -1
        val validIdList = mutableListOf<String>()
        val timeList = mutableListOf<Long>()
        val timeCol = getTimeColumn(resource)
        if (timeCol == "invalidResource") {
            return -1
        }

        try {
            // The selection is a fixed string built from column names, so no bound arguments are
            // passed.
            DatabaseHelper.getHelper(resourceId).getReadableDb().query(
                "metainfo",
                arrayOf("docID", timeCol),
                selection,
                null,
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val idIndex = cursor.getColumnIndex("docID")
                    val scannedValue = cursor.getString(idIndex)
                    validIdList.add(scannedValue)

                    val timeIndex = cursor.getColumnIndex(timeCol)
                    // The time column is read as a long, and its maximum is taken below.
                    val eventTime = cursor.getLong(timeIndex)
                    timeList.add(eventTime)
                }
            }
        } catch (e: SQLiteException) {
            DmpLog.error(TAG, "Database exception when getValidMetaInfo: ${e.message}")
        }
        // This replaces the previous list even when the query failed partway through.
        validDocIds[resource] = validIdList
        // maxOrNull is null when no rows were read, which is stored as an empty string.
        modifiedTimes[resource] = timeList.maxOrNull()?.toString() ?: ""
        DmpLog.debug(TAG, "Number of valid meta info for [$resource]: ${validIdList.size}")
        return validIdList.size
    }
}
