package com.oplus.oss.backup;

/**
 * Backup config entity
 */
public class BackupEntity {
}
