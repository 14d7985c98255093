/*
 * Returns DatabaseBackup's singleton when encryption is off and EncryptionBackup's singleton when
 * it is on.
 */
package com.oplus.oss.backup;

public class SimpleBackupFactory implements IBackupFactory {

    private boolean mIsEncryption;

    public SimpleBackupFactory(boolean isEncryption) {
        mIsEncryption = isEncryption;
    }

    @Override
    public IBackup factory() {
        if (!mIsEncryption) {
            return DatabaseBackup.getInstance();
        }
        return EncryptionBackup.getInstance();
    }
}
