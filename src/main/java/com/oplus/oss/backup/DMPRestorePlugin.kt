/*
 * Restore plugin for databases that coordinates with DMPEncryptionRestorePlugin through two shared
 * settings. onCreate marks key_restore_status as -2. onComplete sets it to 0, records the
 * completion time, then polls once a second until neither status is -2 or the restore is
 * cancelled. restoreDatabases then acts only when both statuses are 0: it clears both settings,
 * reads the backup summary, restores each listed database whose resource RestorePrefs accepts, and
 * resets IndexRestoreFactory state.
 */
package com.oplus.oss.backup

import android.content.Context
import com.oplus.backup.sdk.common.host.BREngineConfig
import com.oplus.backup.sdk.component.BRPluginHandler
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings

open class DMPRestorePlugin : AbstractDMPRestorePlugin() {


    override fun createRestoreFactory(): IRestoreFactory {
        DmpLog.debug(TAG, "createRestoreFactory")
        return SimpleRestoreFactory(false)
    }

    override fun getRestoreMaxCount(): Int {
        DmpLog.debug(TAG, "getRestoreMaxCount")
        // 500 plus the restore's file count; 30 files gives 530.
        return DEFAULT_CONFIG_COUNT + (if (mRestore != null) mRestore!!.getFileCount() else 0)
    }

    override fun onComplete() {
        DmpLog.debug(TAG, "onComplete")

        // After this write the loop reads 0 for key_restore_status, so in practice it waits on the
        // encryption status.
        DmpSettings.setInt("key_restore_status", 0)
        DmpSettings.setLong("key_restore_data_time", System.currentTimeMillis())

        // Wait until neither restore status is still waiting before restoring the databases.
        while (!mIsCancel) {
            val i = DmpSettings.getInt(
                "key_restore_status",
                -2
            )

            // Default 0 means an absent encryption status, such as when that plugin never ran,
            // does not block the wait.
            val encryptionStatus = DmpSettings.getInt(
                "key_encryption_restore_status",
                0
            )

            DmpLog.debug(TAG, "restoreState = $i , encryptionRestoreState = $encryptionStatus")
            if (i == -2 || encryptionStatus == -2) {
                DmpLog.debug(TAG, "1811 does not restore, this time , there do need wait")
                Thread.sleep(WAIT_ENCRYPTION_TIME)
            } else {
                break
            }
        }

        // Also runs after a cancel; if the encryption status is then still -2, nothing is
        // restored.
        restoreDatabases()
    }

    private fun restoreDatabases() {
        val restoreState = DmpSettings.getInt("key_restore_status", -2)

        val encryptionRestoreState = DmpSettings.getInt(
            "key_encryption_restore_status",
            0
        )

        DmpLog.debug(TAG, "restoreState = $restoreState , encryptionRestoreState = $encryptionRestoreState")

        // With an encryption status of -1, nothing is restored and both settings are left in
        // place.
        if (restoreState == 0 && encryptionRestoreState == 0) {

            // Once removed, later reads fall back to the defaults -2 and 0 until the next onCreate
            // writes them again.
            DmpSettings.remove("key_restore_status")

            DmpSettings.remove("key_encryption_restore_status")

            val restoreUpdateColumnDatabaseTableConverter = RestoreDatabaseTableHelper(this, mRestoreConfig)

            val summaryEntity: BackupSummaryEntity? = BackupConfigureHelper().getSummaryEntity()

            // The summary JSON is passed through DmpLog.sanitize before it reaches the log.
            DmpLog.debug(TAG, "summaryEntity = " + GsonHelper.toJson(summaryEntity).let {
                DmpLog.sanitize(
                    it
                )
            })

            val databaseEntities = summaryEntity?.getDatabaseEntities()
            if (summaryEntity == null || databaseEntities == null) {
                DmpLog.debug(TAG, "summaryEntity.getDatabaseEntities() is null")
            } else {
                for (databaseEntity in databaseEntities) {
                    val resource = databaseEntity.getResource()
                    // An invalid resource is reported and skipped, and the loop continues with the
                    // remaining databases.
                    if (!RestorePrefs.getInstance().getValidResource(resource)) {
                        DmpLog.report(TAG, "resourceName is invalid")
                    } else {
                        restoreUpdateColumnDatabaseTableConverter.restoreUpdateColumn(databaseEntity)
                    }
                }
            }

            // Runs even when no summary or database list was found, as long as both statuses were
            // 0.
            IndexRestoreFactory.getInstance().resetState()
        }
    }

    companion object {
        private const val DEFAULT_CONFIG_COUNT = 500
        private const val TAG = "DMPRestorePlugin"

        private const val WAIT_ENCRYPTION_TIME = 1000L //wait 1s.
    }
    
    override fun onCreate(context: Context?, brPluginHandler: BRPluginHandler?, config: BREngineConfig?) {
        super.onCreate(context, brPluginHandler, config)

        DmpSettings.setInt("key_restore_status", -2)
        DmpLog.debug(TAG,"onCreate")
    }
    
}
