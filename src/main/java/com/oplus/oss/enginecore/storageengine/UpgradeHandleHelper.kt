package com.oplus.oss.enginecore.storageengine

import com.oplus.oss.backup.event.BackupEventDbHelper
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl.EmbeddingVector
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.common.utils.file.FileUtils
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils
import net.sqlcipher.database.SQLiteDatabase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads document and chunk metadata from a resource's live index database and matches it, by
 * identification, against the backup database to recover stored embeddings during restore.
 */
object UpgradeHandleHelper {
    private const val TAG = "UpgradeHandleHelper"
    private const val OLD_EMBEDDING_VERSION_KEY = "DMPOldEmbeddingVersion"
    private const val DMP_VECTOR_VERSION = "DmpVectorVersion"
    private const val OLD_DATABASE_VERSION_KEY = "DMPOldDataBaseVersion"

    data class MetaInfoWithIdentification(val docId: Int, val chunkIds: MutableList<Int>, val identification: String)

    /**
     * Computed on first access and kept for the object's lifetime; internal resources and
     * resources without an index config are left out.
     */
    private val indexedResources by lazy { loadIndexedResources() }
    private val lock = Any()
    private val initialized = AtomicBoolean(false)

    private fun loadIndexedResources(): Set<String> {
        return ConfigManager.getInstance().getResourceList()
            .filter { resource ->
                !ConfigManager.getInstance().isInternalResource(resource) &&
                    (ConfigManager.getInstance().getIndexConfig(resource) != null)
            }.toSet()
    }

    /**
     * Groups the given chunk ids by owning document, one entry per docID. An empty list returns at
     * once without opening the database, and so does a resId of -1.
     */
    fun getMetaInfosByChunkIds(
        resId: Int,
        chunkIds: List<Int>,
    ): List<MetaInfoWithIdentification> {
        if (chunkIds.isEmpty()) {
            DmpLog.report(TAG, "get ChunkVector but chunk ids is null")
            return emptyList()
        }
        val db = getDatabase(resId) ?: return emptyList()
        val columns =
            arrayOf("metainfo.docID", "metainfo.identification", "chunkinfo.chunkID")

        val whereClause =
            "chunkinfo.chunkID IN (${TableAdapter.buildPlaceholders(chunkIds.size)})" +
                ("AND chunkinfo.valid = 0")

        val whereArgs =
            chunkIds.map { it.toString() }.toTypedArray()

        val groupedMetaInfos = mutableMapOf<Int, MetaInfoWithIdentification>()
        // Ordering by docID then chunkID keeps each entry's chunkIds ascending, e.g. rows
        // (7,12),(7,15),(9,3) give [7:[12,15], 9:[3]].
        db.query(
            "metainfo INNER JOIN chunkinfo ON metainfo.docID = chunkinfo.docID",
            columns,
            whereClause,
            whereArgs,
            null,
            null,
            "metainfo.docID, chunkinfo.chunkID",
        ).use { cursor ->
            val docIdIndex = cursor.getColumnIndex("docID")
            val identificationIndex = cursor.getColumnIndex("identification")
            val chunkIdIndex = cursor.getColumnIndex("chunkID")

            // A failure while reading is logged, and the entries grouped before it are still
            // returned.
            try {
                while (cursor.moveToNext()) {
                    val docId = cursor.getInt(docIdIndex)
                    val identification = cursor.getString(identificationIndex)
                    val chunkId = cursor.getInt(chunkIdIndex)

                    // The identification comes from the first row seen for each docID; later rows
                    // only add chunk ids.
                    groupedMetaInfos.getOrPut(docId) {
                        MetaInfoWithIdentification(docId, mutableListOf(), identification)
                    }.chunkIds.add(chunkId)
                }
            } catch (e: Exception) {
                DmpLog.errorWithThrowable(TAG, "getEmbeddingByIdentification error", e)
            }
        }
        return groupedMetaInfos.values.toList()
    }

    /**
     * Returns the first matching docID, or -1 when no row matches. columnName goes into the SQL
     * text as given and only the value is bound, so it must name a metainfo column.
     */
    fun queryDocId(
        restoreDb: SQLiteDatabase,
        columnName: String,
        columnNameValue: String,
    ): Int {
        return restoreDb.query(
            "metainfo",
            arrayOf("docID"),
            "$columnName = ?",
            arrayOf(columnNameValue),
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                -1
            }
        }
    }

    /**
     * Two steps: identifications are first mapped to valid docIDs in the backup database, then
     * vectors are read from docvector (document level) or chunkvector (chunk level). Results
     * follow cursor order, not the order of list.
     */
    fun queryVectors(
        restoreDb: SQLiteDatabase,
        list: List<MetaInfoWithIdentification>,
        isDocLevel: Boolean,
    ): List<EmbeddingVector> {
        val vectors = mutableListOf<EmbeddingVector>()
        val backupVersion = DmpSettings.getString(OLD_EMBEDDING_VERSION_KEY, "")
        if (list.isEmpty()) {
            DmpLog.report(TAG, "getEmbedding but identification is null")
            return vectors
        }
        val columns =
            arrayOf("docID")
        val whereClause =
            "identification IN (${TableAdapter.buildPlaceholders(list.size)})" +
                "AND valid = 1"
        val whereArgs =
            list.map { it.identification }.toTypedArray()
        val metaInfoDocIds = mutableListOf<Int>()
        restoreDb.query(
            "metainfo",
            columns,
            whereClause,
            whereArgs,
            null,
            null,
            null,
        ).use { cursor ->
            try {
                while (cursor.moveToNext()) {
                    metaInfoDocIds.add(cursor.getInt(0))
                }
            } catch (e: Exception) {
                DmpLog.errorWithThrowable(TAG, "getEmbeddingByIdentification error", e)
            }
        }

        // With no matching document, neither vector table is queried.
        if (metaInfoDocIds.isEmpty()) {
            DmpLog.report(TAG, "backupDb docID not match any identification")
            return vectors
        }

        if (isDocLevel) {
            val projection =
                if (backupVersion.toFloatOrNull() ?: Float.MAX_VALUE < 3.0f) {
                    arrayOf("embedding")
                } else {
                    if (backupVersion.toFloatOrNull() == null) {
                        arrayOf()
                    } else {
                        arrayOf("embedding", "sparseweight")
                    }
                }
            val vecWhereClause = "docID IN (${TableAdapter.buildPlaceholders(metaInfoDocIds.size)})"
            val vectorQueryArgs = metaInfoDocIds.map { it.toString() }.toTypedArray()

            restoreDb.query(
                "docvector",
                projection,
                vecWhereClause,
                vectorQueryArgs,
                null,
                null,
                null,
            ).use { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        val embeddingIndex = cursor.getColumnIndex("embedding")
                        // sparseweight is absent from pre-3.0 projections, so the index is -1 and
                        // those vectors carry no sparse weights.
                        val sparseWeightIndex = cursor.getColumnIndex("sparseweight")
                        val embedding = cursor.getBlob(embeddingIndex)
                        // Rows with a null embedding blob are skipped, so fewer vectors than
                        // documents may come back.
                        if (embedding != null) {
                            val vector =
                                EmbeddingVector(
                                    VectorUtils.bytesToFloats(embedding),
                                    (
                                        if (sparseWeightIndex != -1) {
                                            cursor.getBlob(sparseWeightIndex)
                                        } else {
                                            null
                                        }
                                    )?.let { VectorUtils.deserializeWeights(it) },
                                )
                            vectors.add(vector)
                        }
                    }
                } catch (e: Exception) {
                    DmpLog.errorWithThrowable(TAG, "getEmbeddingByIdentification error", e)
                }
            }
        } else {
            // Chunk ids are resolved again through a join on identification rather than from
            // metaInfoDocIds, and only valid metainfo rows count.
            val columns =
                arrayOf("chunkinfo.chunkID")
            val metaInfoWhereClause =
                "metainfo.identification IN (" +
                    "${TableAdapter.buildPlaceholders(list.size)}) AND metainfo.valid = 1"

            val whereArgs =
                list.map { it.identification }.toTypedArray()
            val chunkIds = mutableListOf<Int>()
            restoreDb.query(
                "chunkinfo INNER JOIN metainfo ON metainfo" +
                    ".docID = chunkinfo.docID",
                columns,
                metaInfoWhereClause,
                whereArgs,
                null,
                null,
                null,
            ).use { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        chunkIds.add(cursor.getInt(0))
                    }
                } catch (e: Exception) {
                    DmpLog.errorWithThrowable(TAG, "getEmbeddingByIdentification error", e)
                }
            }
            // With no chunk ids, chunkvector is not queried.
            if (chunkIds.size == 0) {
                DmpLog.report(TAG, "backupDb chunkID not match any identification")
                return vectors
            }

            val projection =
                if (backupVersion.toFloatOrNull() ?: Float.MAX_VALUE < 3.0f) {
                    arrayOf("embedding")
                } else {
                    if (backupVersion.toFloatOrNull() == null) {
                        arrayOf()
                    } else {
                        arrayOf(
                            "embedding",
                            "sparseweight",
                        )
                    }
                }
            val vecWhereClause =
                "chunkID IN (${TableAdapter.buildPlaceholders(chunkIds.size)})"
            val vectorQueryArgs = chunkIds.map { it.toString() }.toTypedArray()

            restoreDb.query(
                "chunkvector",
                projection,
                vecWhereClause,
                vectorQueryArgs,
                null,
                null,
                null,
            ).use { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        val embeddingIndex = cursor.getColumnIndex("embedding")
                        val sparseWeightIndex = cursor.getColumnIndex("sparseweight")
                        val embedding = cursor.getBlob(embeddingIndex) ?: continue
                        val vector =
                            EmbeddingVector(
                                VectorUtils.bytesToFloats(embedding),
                                (
                                    if (sparseWeightIndex != -1) {
                                        cursor.getBlob(sparseWeightIndex)
                                    } else {
                                        null
                                    }
                                )?.let { VectorUtils.deserializeWeights(it) },
                            )
                        vectors.add(vector)
                    }
                } catch (e: Exception) {
                    DmpLog.errorWithThrowable(TAG, "getEmbeddingByIdentification error", e)
                }
            }
        }
        return vectors
    }

    /**
     * -1 marks an unknown resource. Internal resources reuse the helper kept per resId; every
     * other call builds a new ExternalDatabaseHelper.
     */
    fun getDatabase(resId: Int): SQLiteDatabase? {
        if (resId == -1) {
            return null
        }
        val resource = ConfigManager.getInstance().getResource(resId)
        val indexDb =
            if (ConfigManager.getInstance().isInternalResource(resource)) {
                val helper = DatabaseHelper.getHelper(resId)
                helper.openWritable()
            } else {
                val privateDbHelper = ExternalDatabaseHelper(resId)
                privateDbHelper.openWritable()
            }
        return indexDb
    }

    /**
     * Returns an empty list unless the resource id resolves, vectorFields is non-empty, the stored
     * backup embedding version equals the current vector version and a backup database version was
     * recorded.
     */
    fun restoreVector(
        res: String,
        vectorFields: List<ChunkVectorField>?,
    ): List<EmbeddingVector> {
        val resId = ConfigManager.getInstance().getResourceId(res)
        val vector = mutableListOf<EmbeddingVector>()
        val backupVersion = DmpSettings.getString(OLD_EMBEDDING_VERSION_KEY, "")
        if (resId == -1) {
            DmpLog.report(TAG, "res $res is invalid resource can't restore vector")
            return vector
        }
        if (vectorFields.isNullOrEmpty()) {
            DmpLog.report(TAG, "res $res vectorFields is null can't restore vector")
            return vector
        }
        val nowVersion = DmpSettings.getString(DMP_VECTOR_VERSION, "")
        // Vectors from a different embedding version cannot be mixed with current ones, so nothing
        // is restored.
        if (backupVersion != nowVersion) {
            DmpLog.report(TAG, "res $res Embedding Version not match can't restore vector old:[$backupVersion] new:[$nowVersion]")
            return vector
        }
        val resourceName = ConfigManager.getInstance().getResource(resId)
        val oldDbVersion = DmpSettings.getInt(OLD_DATABASE_VERSION_KEY, -1)
        if (oldDbVersion == -1) {
            DmpLog.report(TAG, "error, backDb not record Version")
            return vector
        }
        val backupDb =
            BackupEventDbHelper.getBackupInstance(resourceName, oldDbVersion, FileUtils.getBackupDatabasePath()).writableDatabase
        // Chunk ids are sorted to match the chunkID ordering used in getMetaInfosByChunkIds.
        val chunks =
            vectorFields.filter { !it.docLevel }.map { it.chunkId }.sorted()
        // For doc-level fields the chunkId value is matched against metainfo.docID below.
        val docLevels =
            vectorFields.filter { it.docLevel }.map { it.chunkId }
        val metaInfoWithIdentifications = getMetaInfosByChunkIds(resId, chunks)
        val docLevelMetaInfos =
            if (docLevels.isEmpty()) {
                mutableListOf()
            } else {
                getDatabase(resId)?.let { db ->
                    val columns = arrayOf("docID", "identification")
                    val selection =
                        "docID IN (${TableAdapter.buildPlaceholders(docLevels.size)}) AND " +
                            "valid = 1"
                    val selectionArgs = docLevels.map { it.toString() }.toTypedArray()
                    val groupedMetaInfos = mutableMapOf<Int, MetaInfoWithIdentification>()
                    db.query("metainfo", columns, selection, selectionArgs, null, null, null).use { cursor ->
                        val docIdIndex = cursor.getColumnIndexOrThrow("docID")
                        val identificationIndex = cursor.getColumnIndexOrThrow("identification")
                        try {
                            while (cursor.moveToNext()) {
                                val docId = cursor.getInt(docIdIndex)
                                val identification = cursor.getString(identificationIndex)
                                // Doc-level entries have no chunk id of their own
                                groupedMetaInfos.getOrPut(docId) {
                                    MetaInfoWithIdentification(docId, mutableListOf(), identification)
                                }.chunkIds.add(-1)
                            }
                        } catch (e: Exception) {
                            DmpLog.errorWithThrowable(TAG, "restoreVector error", e)
                        }
                    }
                    groupedMetaInfos.values.toList()
                } ?: return vector
            }

        val docLevelFields = vectorFields.filter { it.docLevel }
        val chunkLevelFields = vectorFields.filter { !it.docLevel }
        // Doc-level vectors are added before chunk-level ones, so callers see them first.
        if (docLevelFields.isNotEmpty()) {
            vector.addAll(queryVectors(backupDb, docLevelMetaInfos, true))
        }
        if (chunkLevelFields.isNotEmpty()) {
            vector.addAll(queryVectors(backupDb, metaInfoWithIdentifications, false))
        }
        return vector
    }
}
