/*
 * Backup-and-restore plugin service for encrypted data; it only logs on creation.
 */
package com.oplus.oss.backup;

import com.oplus.backup.sdk.component.BRPluginService;
import com.oplus.oss.common.utils.DmpLog;

public class DMPEncryptionBRPluginService extends BRPluginService {
    private static final String TAG = "DMPEncryptionBRPluginService";

    @Override
    public void onCreate() {
        super.onCreate();
        DmpLog.debug(TAG, "onCreate");
    }
}
