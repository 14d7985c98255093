package com.oplus.oss.backup;

/**
 * A placeholder for the backup use.
 */
public final class BackupPlaceholder {
}
