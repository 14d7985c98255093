/*
 * Shared names and codes for backup and restore: folder and file names, settings keys for restore
 * state, restore status values, and the summary format version.
 */
package com.oplus.oss.backup;

import java.io.File;

public class Constants {
    public static final String PARENT_FOLDER = "Setting";

    public static final String BACKUP_CONFIG_FILE = "BackupConfig.json";

    public static final String BACKUP_SUMMARY_FILE = "summary.json";

    public static final String BACKUP_DATABASE_FOLDER = "backup";

    public static final String CONVERT_PWD_DATABASE_FOLDER = "convertPwd";

    public static final String CONVERT_UNPWD_DATABASE_FOLDER = "convertUnPwd";

    public static final String RESTORE_IMAGES_FOLDER = "images";

    public static final String RESTORE_DATABASES_FOLDER = "databases";

    public static final String RESTORE_CONFIG_FOLDER = "config";

    public static final String RESTORE_DATABASE_FOLDER = "restore";

    /**
     * Resolves to Setting, then the platform separator, then DataMiddlePlatform, for example
     * Setting/DataMiddlePlatform on Android.
     */
    public static final String BACKUP_FOLDER = PARENT_FOLDER + File.separator + "DataMiddlePlatform";

    public static final String ENCRYPTION_BACKUP_FOLDER = PARENT_FOLDER + File.separator + "EncryptionDataMiddlePlatform";

    public static final String ENCRYPTION_BACKUP_FILE = "encryption.json";

    public static final String KEY_RESTORE_STATUS = "key_restore_status";

    public static final String KEY_ENCRYPTION_RESTORE_STATUS = "key_encryption_restore_status";

    public static final String KEY_RESTORE_DATA_TIME = "key_restore_data_time";

    /**
     * Restore status codes: 0 means success and the negative values mark failed, in progress and
     * complete.
     */
    public static final int VALUE_RESTORE_FAILED = -1;

    public static final int VALUE_RESTORE_SUCCESS = 0;

    public static final int VALUE_RESTORE_DOING = -2;

    public static final int VALUE_RESTORE_COMPLETE = -3;

    /**
     * Default for BackupSummaryEntity's version field.
     */
    public static final int VERSION_CODE = 3;
}
