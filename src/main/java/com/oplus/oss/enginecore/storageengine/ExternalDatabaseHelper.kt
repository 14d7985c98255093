/*
 * Creates and migrates one resource's SQLCipher database, whose name and version come from
 * DatabaseHelper helpers and the resource's index config. On upgrade, the versions are split by
 * majorOf and internalOf. If the internal parts match, a stepwise major upgrade is tried first. A
 * move from below major 6 to exactly 6 takes its own path. Every other upgrade rebuilds all tables
 * in one transaction and then, when crossing major 10, adds a textReviewResult column to metainfo.
 * A downgrade always rebuilds.
 */
package com.oplus.oss.enginecore.storageengine

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.adapter.VersionTableAdapter
import com.oplus.oss.enginecore.storageengine.constants.ResourceFilter
import com.oplus.oss.util.DebugLogger
import net.sqlcipher.database.SQLiteDatabase

/**
 * 三方APP数据库开发辅助类，实现APP数据库的创建和升级
 */
class ExternalDatabaseHelper(
    resID: Int,
    name: String,
    version: Int
) : DatabaseHelper(resID, name, version) {

    /**
     * Derives the database name and version from the resource id alone.
     */
    constructor(resID: Int) : this(
        resID,
        DatabaseHelper.resolveDbName(resID),
        DatabaseHelper.computeDbVersion(ConfigManager.getInstance().getIndexConfig(resID))
    )

    /**
     * A null db makes createAllTables return without doing anything.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        DebugLogger.debug(TAG, "onDowngrade, $oldVersion->$newVersion")
        // 降级时重新创建所有表
        createAllTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // A null db is reported and nothing is migrated.
        if (db == null) {
            DmpLog.report(TAG, "onUpgrade, db is null")
            return
        }
        val oldMajor = majorOf(oldVersion)
        val newMajor = majorOf(newVersion)
        val oldInternal = internalOf(oldVersion)
        val newInternal = internalOf(newVersion)
        DebugLogger.debug(
            TAG,
            "onUpgrade, $oldVersion->$newVersion, $oldMajor->$newMajor, $oldInternal->$newInternal"
        )
        // internal版本相同时，先尝试按major版本逐步升级
        if (oldInternal == newInternal && upgradeStepwise(db, oldMajor, newMajor)) {
            // Returns only when upgradeStepwise reports success. A false result falls through to
            // the checks below.
            return
        }
        // 从6以下升级到6
        if (oldMajor < 6 && newMajor == 6) {
            // A move such as 5→6 ends here, skipping both the full rebuild and
            // migrateTo10IfNeeded.
            upgradeToVersion6(db)
            return
        }

        // 其余情况重建所有表
        createAllTables(db)

        // 升级到10及以上时，为metainfo表增加text-review栏位
        migrateTo10IfNeeded(oldMajor, newMajor, db)
    }

    /**
     * 在一个事务中创建所有表并保存版本信息
     */
    fun createAllTables(database: SQLiteDatabase?) {
        // With a null database, no tables are created and no version is saved.
        if (database == null) {
            return
        }
        // 事务执行，避免由于执行中断导致部分表重建
        database.beginTransactionNonExclusive()
        // If any create step throws, setTransactionSuccessful is never reached, and endTransaction
        // rolls back every table created so far.
        try {
            createChunkInvListTables(database)
            createChunkInfoTable(database)
            createAssetTable(database)
            createChunkVectorTables(database)
            createThumbnailTable(database)
            createPrefsTable(database)
            createDataRecordTable(database)
            createExtractTextTable(database)
            // The version is saved in the same transaction, so the stored version and the tables
            // commit together.
            VersionTableAdapter.saveVersion(database, ConfigManager.getInstance().getIndexConfig(resourceId))
            database.setTransactionSuccessful()
        } finally {
            // Ending in finally closes the transaction even when a step throws. The exception
            // still reaches the caller.
            database.endTransaction()
        }
    }

    /**
     * 如果从10以下升级到10及以上，metainfo 表就加一个text-review栏位
     */
    fun migrateTo10IfNeeded(oldMajor: Int, newMajor: Int, database: SQLiteDatabase) {
        // Upgrades such as 9→10 or 8→12 run the migration, while 10→11 does not.
        if (oldMajor < 10 && newMajor >= 10) {
            updateMetaInfoTo10(database)
        }
    }

    /**
     * 10版本新增栏位 text-review
     */
    fun updateMetaInfoTo10(database: SQLiteDatabase) {
        try {
            // Existing rows receive the DEFAULT value, which is computed once from
            // ResourceFilter.getPriority for this resource.
            database.execSQL(
                "ALTER TABLE metainfo ADD COLUMN textReviewResult INTEGER DEFAULT ${
                    ResourceFilter.getPriority(
                        resourceName,
                        true
                    )
                }"
            )
            DmpLog.info(TAG, "updateMetaInfoTo10 add textReviewed column")
        } catch (e: Exception) {
            DmpLog.error(TAG, "updateMetaInfoTo10, fail:${e.message}")
        }
    }

    companion object {
        private const val TAG = "ExternalDatabaseHelper"
    }
}
