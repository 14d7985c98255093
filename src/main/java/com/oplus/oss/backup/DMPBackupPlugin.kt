/*
 * Backup plugin that passes false to SimpleBackupFactory, where the encryption plugin passes true.
 * It reports size and count budgets as a fixed allowance plus what the current backup object
 * reports. Once the backup is done, it writes two JSON files under the backup root: a
 * configuration file and a summary that lists the database files that were backed up successfully.
 */
package com.oplus.oss.backup

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import java.io.File

open class DMPBackupPlugin : AbstractDMPBackupPlugin<BackupDatabaseEntity>() {

    override fun createBackupFactory(): IBackupFactory {
        DmpLog.debug(TAG, "createBackupFactory")
        return SimpleBackupFactory(false)
    }

    override fun getBackupDataSize(): Long {
        DmpLog.debug(TAG, "getBackupDataSize")
        val backup = mBackup
        // With no backup object, only the 500 allowance is reported; a file size of 2000 gives
        // 2500.
        return DEFAULT_CONFIG_DATA_SIZE + (backup?.getFileSize() ?: 0L)
    }

    override fun getBackupMaxCount(): Int {
        DmpLog.debug(TAG, "getBackupMaxCount")
        val backup = mBackup
        return DEFAULT_CONFIG_COUNT + (backup?.getCount() ?: 0)
    }

    override fun saveConfigureFile(successBackupDatabaseFiles: MutableList<BackupDatabaseEntity>?) {
        DmpLog.debug(TAG, "saveConfigureFile")

        val dmpConfigureEntity: DmpConfigureEntity = DmpConfigureEntity.Builder().build()

        val databaseJson: String = GsonHelper.toJson(BackupSummaryEntity(successBackupDatabaseFiles, dmpConfigureEntity))

        val summaryBackupFilePath = (mBackupConfig?.getBackupRootPath()
                + File.separator + Constants.BACKUP_FOLDER
                + File.separator + "summary.json")

        val dmpBackupFilePath = (mBackupConfig?.getBackupRootPath()
                + File.separator + BACKUP_FILE)

        // The same DmpConfigureEntity goes into this file on its own and is also embedded in the
        // summary, so both files carry identical configuration.
        writeFile(dmpBackupFilePath, GsonHelper.toJson(dmpConfigureEntity))
        writeFile(summaryBackupFilePath, databaseJson)
    }

    companion object {
        private const val DEFAULT_CONFIG_COUNT = 500
        private const val DEFAULT_CONFIG_DATA_SIZE = 500L
        private const val TAG = "DMPBackupPlugin"
        /**
         * Relative to the backup root path, not to Constants.BACKUP_FOLDER.
         */
        const val BACKUP_FILE: String = "Setting/DataMiddlePlatform/dmp_ai.json"
    }
    
}
