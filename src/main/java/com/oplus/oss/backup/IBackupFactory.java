/*
 * Creates or returns the IBackup that a caller should use.
 */
package com.oplus.oss.backup;

public interface IBackupFactory {
    IBackup factory();
}
