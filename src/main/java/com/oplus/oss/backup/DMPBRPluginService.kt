/*
 * Extends the backup SDK's plugin service base class and adds nothing beyond a debug log entry
 * when the service is created.
 */
package com.oplus.oss.backup

import com.oplus.backup.sdk.component.BRPluginService
import com.oplus.oss.common.utils.DmpLog

class DMPBRPluginService : BRPluginService() {


    override fun onCreate() {
        super.onCreate()
        DmpLog.debug(TAG, "onCreate")
    }

    companion object {
        private const val TAG = "DMPBRPluginService"
    }
}
