// Stand-in for the backup host's backup plugin (com.oplus.backup.sdk.component.plugin.BackupPlugin):
// the host drives onPrepare/onPreview/onBackup/onDestroy; the plugin writes its files by path.
package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BackupPlugin extends BRPlugin {
    public void onBackup(Bundle bundle) {
    }

    /** A descriptor of the backup file at path, created or emptied for writing (null when it cannot be opened). */
    public FileDescriptor getFileDescriptor(String path) {
        try {
            new java.io.File(path).getParentFile().mkdirs(); // the host lays out the backup folders
            return new FileOutputStream(path).getFD();
        } catch (IOException e) {
            return null;
        }
    }
}
