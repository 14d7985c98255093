// Stand-in for the backup host's restore plugin (com.oplus.backup.sdk.component.plugin.RestorePlugin):
// the host drives onPrepare/onPreview/onRestore/onDestroy; the plugin reads its files by path.
package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class RestorePlugin extends BRPlugin {
    public void onRestore(Bundle bundle) {
    }

    /** A descriptor of the backed-up file at path, for reading (null when it cannot be opened). */
    public FileDescriptor getFileDescriptor(String path) {
        return getFileDescriptor(path, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A descriptor of the file at path in the ParcelFileDescriptor mode given (read-only or read-write). */
    public FileDescriptor getFileDescriptor(String path, int mode) {
        try {
            return mode == ParcelFileDescriptor.MODE_READ_ONLY
                    ? new FileInputStream(path).getFD() : new RandomAccessFile(path, "rw").getFD();
        } catch (IOException e) {
            return null;
        }
    }
}
