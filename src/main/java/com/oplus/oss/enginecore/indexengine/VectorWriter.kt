/*
 * Builds chunk vectors for the records of one resource and writes them through
 * SqliteVectorBuilder. A ChunkVectorFieldBuilder is added only when the resource has a chunk
 * config; without one, each record yields an empty field list but its ID is still passed on.
 * writeRecords checks the database size, then, under a per-resource lock, builds the fields,
 * writes and flushes the vectors, and reports progress.
 */
package com.oplus.oss.enginecore.indexengine

import android.util.SparseArray
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.exception.IndexLimitedException
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.ChunkDock
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.indexengine.field.builder.ChunkVectorFieldBuilder
import com.oplus.oss.enginecore.indexengine.field.builder.FieldBuilder
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.sqlite.SqliteVectorBuilder

/**
 * chunk vector writer
 */
internal class VectorWriter(private val mResID: Int, aiCapability: AiSearchService) {
    private val mFieldBuilders: MutableList<FieldBuilder> = ArrayList()
    private val mWriterLock: Any = getResourceLock(mResID)
    private val mStorage: DatabaseManager = DatabaseManager.getInstance()
    private val mChunkConfig: ChunkConfig? = ConfigManager.getInstance().getChunkconfig(mResID)
    private val mSqliteStorage: SqliteVectorBuilder = SqliteVectorBuilder(mResID, aiCapability)
    private val mMaxDbSize: Long = ConfigManager.getInstance().getWorkConfig(mResID).maxDbSize

    init {
        DmpLog.debug(TAG, "VectorWriter resID:$mResID")
        if (mChunkConfig != null) {
            mFieldBuilders.add(ChunkVectorFieldBuilder(mChunkConfig))
        }
    }

    // builds the vector fields of the records and writes them
    fun writeRecords(method: String, records: List<ChunkDock>) {
        // chunksList and docIDs are filled in step, so index i in both refers to the same record.
        val chunksList: MutableList<MutableList<FieldProvider>> = ArrayList()
        val docIDs: MutableList<Int> = ArrayList()

        checkDbSizeLimit(isInsert = true)

        synchronized(mWriterLock) {
            for (viewResult in records) {
                val fields = ArrayList<FieldProvider>()
                mFieldBuilders.forEach { builder ->
                    val result = builder.build(viewResult)
                    fields.addAll(result)
                }
                docIDs.add(viewResult.getResourceId())
                chunksList.add(fields)
            }
            // write vectors
            mSqliteStorage.buildVectors(docIDs, chunksList)
            //flush cache
            mSqliteStorage.flush()

            // The resource must be configured; a null here throws NullPointerException after the
            // vectors have already been flushed, so progress is not updated.
            val mResource = ConfigManager.getInstance().getResource(mResID)!!
            IndexProgressHelper.updateVectorProgress(mResource, records.size, false)
            FullIndexManager.onRecordsIndexed(method, mResource, records.size)
        }
    }

    /**
     * check db size limit
     */
    private fun checkDbSizeLimit(isInsert: Boolean) {
        // Insert checks use the plain limit, while other checks allow double. Example: with a
        // limit of 100, an insert fails above 100 and a non-insert check above 200.
        val currDbSize = mStorage.getDatabaseSize(mResID)

        val maxSize: Long = if (!isInsert) {
            // 非插入操作时，允许超出上限100%
            mMaxDbSize * 2
        } else {
            mMaxDbSize
        }

        // over max db size
        if (currDbSize > maxSize) {
            throw IndexLimitedException(
                "Current db size:$currDbSize, limit:$mMaxDbSize",
                6051
            )
        }
    }

    companion object {
        private const val TAG = "VectorWriter"

        /**
         * Separate from ExtractTextWriter's pool, so the lock here for a given ID is a different
         * object from the one that writer uses.
         */
        private val lockPool: SparseArray<Any> = SparseArray()

        @Synchronized
        private fun getResourceLock(resID: Int): Any {
            var lock = lockPool.get(resID)
            if (lock == null) {
                lock = Any()
                lockPool.put(resID, lock)
            }
            return lock
        }
    }
}
