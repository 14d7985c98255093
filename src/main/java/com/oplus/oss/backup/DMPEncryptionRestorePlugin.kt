/*
 * Restore plugin that reports its progress through the shared setting
 * key_encryption_restore_status, which DMPRestorePlugin polls. onCreate sets it to -2, which makes
 * that plugin wait. onComplete sets it to 0 if a restore key was obtained and to -1 otherwise.
 */
package com.oplus.oss.backup

import android.content.Context
import com.oplus.backup.sdk.common.host.BREngineConfig
import com.oplus.backup.sdk.component.BRPluginHandler
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper

open class DMPEncryptionRestorePlugin : AbstractDMPRestorePlugin() {

    override fun createRestoreFactory(): IRestoreFactory {
        DmpLog.debug(TAG, "createRestoreFactory")
        return SimpleRestoreFactory(true)
    }

    override fun getRestoreMaxCount(): Int {
        DmpLog.debug(TAG, "getRestoreMaxCount")
        return DEFAULT_CONFIG_COUNT
    }

    override fun onComplete() {
        DmpLog.debug(TAG, "onComplete")
        // A -1 ends DMPRestorePlugin's wait, but that plugin restores databases only when this
        // status is 0, so a missing key stops the database restore.
        if (DatabasePwdHelper.getInstance().getRestoreDatabasePwd() == null) {
            DmpSettings.setInt(
                "key_encryption_restore_status",
                -1
            )
        } else {
            DmpSettings.setInt(
                "key_encryption_restore_status",
                0
            )
        }
    }


    companion object {
        private const val DEFAULT_CONFIG_COUNT = 500

        private const val TAG = "DMPEncryptionRestorePlugin"
    }

    override fun onCreate(context: Context?, brPluginHandler: BRPluginHandler?, config: BREngineConfig?) {
        super.onCreate(context, brPluginHandler, config)

        // Written right after the base onCreate, so DMPRestorePlugin keeps waiting until
        // onComplete replaces -2.
        DmpSettings.setInt(
            "key_encryption_restore_status",
            -2
        )

        DmpLog.debug(TAG,"onCreate")
    }
}
