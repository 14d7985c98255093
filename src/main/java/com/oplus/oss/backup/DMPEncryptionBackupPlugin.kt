/*
 * Backup plugin that passes true to SimpleBackupFactory and reports fixed budgets. Once the backup
 * is done, it stores the current database key as a one-field JSON object in encryption.json under
 * the encryption backup folder.
 */
package com.oplus.oss.backup

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper
import java.io.File
import org.json.JSONObject

open class DMPEncryptionBackupPlugin : AbstractDMPBackupPlugin<BackupEntity>() {

    override fun createBackupFactory(): IBackupFactory {
        DmpLog.debug(TAG, "createBackupFactory")
        return SimpleBackupFactory(true)
    }

    override fun getBackupDataSize(): Long {
        DmpLog.debug(TAG, "getBackupDataSize")
        // Fixed at 500 whatever is being backed up, unlike the unencrypted plugin, which adds the
        // backup's file size.
        return DEFAULT_CONFIG_DATA_SIZE
    }

    override fun getBackupMaxCount(): Int {
        DmpLog.debug(TAG, "getBackupMaxCount")
        return DEFAULT_CONFIG_COUNT
    }

    override fun saveConfigureFile(successBackupDatabaseFiles: MutableList<BackupEntity>?) {
        DmpLog.debug(TAG, "getBackupDataSize")

        val json = JSONObject()

        val key = DatabasePwdHelper.getInstance().getDatabasePwd()
        // Outside a debuggable build an empty key means it could not be read, and a backup without
        // it could not open the encrypted indexes it restores.
        check(key.isNotEmpty() || DatabasePwdHelper.isStorageDisabled()) { "database key unavailable" }
        // Reached only if the check passed; a failing check throws IllegalStateException, so no
        // encryption.json is written.
        json.put(ENCRYPTION_KEY, key)

        val encryption =json.toString()

        val encryptionFilePath = (mBackupConfig?.getBackupRootPath()
                + File.separator + Constants.ENCRYPTION_BACKUP_FOLDER
                + File.separator + "encryption.json")
        writeFile(encryptionFilePath, encryption)
    }


    companion object {
        private const val DEFAULT_CONFIG_COUNT = 500
        private const val DEFAULT_CONFIG_DATA_SIZE = 500L
        const val ENCRYPTION_KEY: String = "encryption_key"
        private const val TAG = "DMPEncryptionBackupPlugin"
    }
}
