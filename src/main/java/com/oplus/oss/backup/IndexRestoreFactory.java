/*
 * Holds one process-wide object that decides at construction whether restored index data may be
 * used, then hands out one cached restore handler per resource name. init reads the backup summary
 * through BackupConfigureHelper and two timestamps from DmpSettings. Once the restore is too old
 * it deletes the index files and both timestamps. It sets the mIsAvailable and mIsUpgrade flags
 * that gate create. create rejects names already found invalid, checks new names against
 * ConfigManager and RestorePrefs, and builds the handler class matching the name when the backup
 * version is high enough. resetState clears both caches and runs init again.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IndexRestoreFactory {
    private static final int BACKUP_VERSION_1 = 1;
    private static final int BACKUP_VERSION_3=3;
    private static final String TAG = "IndexRestoreFactory";
    /**
     * Five days: 5 * 24 * 3600 = 432000 is computed as int, and the trailing 1000L widens the
     * product to 432,000,000 ms as a long.
     */
    private static final long THRESHOLD_SINCE_RECENT_RESTORE_TIME = 5 * 24 * 3600 * 1000L;
    private BackupSummaryEntity mBackupSummaryEntity;
    private static volatile IndexRestoreFactory sInstance;
    /**
     * Handlers already built, keyed by resource name, so repeated create calls return the same
     * object until resetState.
     */
    private final Map<String, BaseRestoreIndex> mRestoreIndexMap = new HashMap<>();
    /**
     * Names that failed the ConfigManager or RestorePrefs check; later create calls for them
     * return null at once without asking again.
     */
    private final Set<String> mInvalidResources = new HashSet<>();
    private BackupConfigureHelper mBackupConfigureHelper;
    /**
     * create returns null unless this or mIsUpgrade is true.
     */
    private boolean mIsAvailable = false;
    private boolean mIsUpgrade = false;

    /**
     * Double-checked locking: sInstance is volatile, so a thread that sees it non-null outside the
     * lock also sees the fully constructed object.
     */
    public static IndexRestoreFactory getInstance() {
        if (sInstance == null) {
            synchronized (IndexRestoreFactory.class) {
                if (sInstance == null) {
                    sInstance = new IndexRestoreFactory();
                }
            }
        }
        return sInstance;
    }

    private IndexRestoreFactory() {
        init();
    }

    /**
     * Expiry is checked before the summary entity is examined, so stale data turns the factory off
     * even when a summary exists.
     */
    private void init() {
        mBackupConfigureHelper = new BackupConfigureHelper();
        mBackupSummaryEntity = mBackupConfigureHelper.getSummaryEntity();
        if (isExpireRestoreIndex()) {
            DmpLog.report(TAG, "backup index is expire, mIsAvailable is false");
            mIsAvailable = false;
            return;
        }
        // The -1 default marks a missing key, unlike the 0 default isExpireRestoreIndex uses for
        // the same key.
        long upgradeBackupTs = DmpSettings.getLong("DMPUpgradeBackupTs", -1L);
        // With a null summary but an upgrade timestamp present, the inner block is skipped and
        // control falls through to mark the factory available; create then uses version 1 because
        // the summary is null.
        if (mBackupConfigureHelper == null || mBackupSummaryEntity == null) {
            DmpLog.report(TAG, "backup config entity is null, mIsAvailable is false");
            if (upgradeBackupTs == -1) {
                DmpLog.report(TAG, "upgrade doesn't have record don't need restore");
                // No summary and no upgrade timestamp: a stored restore time alone switches to
                // upgrade mode, otherwise nothing can be restored.
                long restoreDataTime = DmpSettings.getLong("key_restore_data_time", -1);
                if (restoreDataTime != -1) {
                    DmpLog.debug(TAG, "not move up mode , is upgrade mode");
                    mIsUpgrade = true;
                } else {
                    mIsAvailable = false;
                }
                return;
            }
        }
        DmpLog.report(TAG, "mIsAvailable is true");
        mIsAvailable = true;
    }

    /**
     * Measures the age of either the restore time or the upgrade backup time, chosen by
     * mIsUpgrade, and a missing key (default 0) counts as not expired.
     */
    private boolean isExpireRestoreIndex() {
        long currentTime = System.currentTimeMillis();
        long restoreDataTime = DmpSettings.getLong("key_restore_data_time", 0L);
        long upgradeBackupTs = DmpSettings.getLong("DMPUpgradeBackupTs", 0L);
        long timeInterval;
        if (!mIsUpgrade) {
            if (restoreDataTime == 0L) {
                DmpLog.report(TAG, "move up mode isExpireRestoreIndex no Restore Time");
                return false;
            } else {
                timeInterval = currentTime - restoreDataTime;
            }
        } else {
            if (upgradeBackupTs == 0L) {
                DmpLog.report(TAG, "upgrade mode isExpireRestoreIndex no Restore Time");
                return false;
            }
            timeInterval = currentTime - upgradeBackupTs;
        }
        // Example: a restore time stored six days ago gives about 518,400,000 ms, above the
        // 432,000,000 ms threshold, so the data is discarded and true is returned.
        if (timeInterval > THRESHOLD_SINCE_RECENT_RESTORE_TIME) {
            DmpLog.report(TAG, "restore index data is more than: 604800000(ms), timeInterval: " + timeInterval + "(ms), currentTime: " + currentTime + "(ms), restoreDataTime: " + restoreDataTime + "(ms)");
            // Deleting the files and both keys means a later check finds no timestamp and returns
            // false instead of deleting again.
            FileUtils.deleteBackupIndexFiles();
            DmpSettings.remove("DMPUpgradeBackupTs");
            DmpSettings.remove("key_restore_data_time");
            return true;
        }
        return false;
    }

    /**
     * Checks run from cheapest to most costly: the availability flags, the negative cache, the
     * ConfigManager id, the RestorePrefs flag, and then the handler cache, before a new handler is
     * built.
     */
    public BaseRestoreIndex create(String resourceName) {
        if (!mIsAvailable && !mIsUpgrade) {
            return null;
        }
        if (mInvalidResources.contains(resourceName)) {
            DmpLog.debug(TAG, "InvalidResource, resourceName = " + resourceName);
            return null;
        }
        ConfigManager configManager = ConfigManager.getInstance();
        int resourcesId = configManager.getResourceId(resourceName);
        // An id of -1 means ConfigManager does not know the name, so it is cached as invalid.
        if (resourcesId == -1) {
            mInvalidResources.add(resourceName);
            DmpLog.report(TAG, "resourceName is invalid resource, resourceName = " + resourceName);
            return null;
        }
        boolean validResource = RestorePrefs.getInstance().getValidResource(resourceName);
        if (!validResource) {
            mInvalidResources.add(resourceName);
            DmpLog.report(TAG, "when restore this resource : " + resourceName + ", be invalid");
            return null;
        }
        if (mRestoreIndexMap.containsKey(resourceName)) {
            return mRestoreIndexMap.get(resourceName);
        }
        // Without an available summary, as in upgrade mode, the version falls back to 1, which
        // still allows every handler except the two that require version 3.
        int version = BACKUP_VERSION_1;
        if (mIsAvailable && mBackupSummaryEntity != null) {
            version = mBackupSummaryEntity.getVersion();
        }
        BaseRestoreIndex baseRestoreIndex = null;
        // A name not listed here leaves baseRestoreIndex null, so create returns null without
        // caching the name as invalid.
        switch (resourceName) {
            case "com.oneplus.note#note":
            case "com.coloros.note#note":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new NoteRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "com.oneplus.note#todo":
            case "com.coloros.note#todo":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new TodoRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "settings":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new SettingsRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "gallery":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new GalleryRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "file":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new FileRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "calendar":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new CalendarRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "com.oplus.aimemory#donate_AIMemory":
                if (version >= BACKUP_VERSION_1) {
                    baseRestoreIndex = new AIMemoryRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "calendarTodo":
                // Example: with a summary version of 2, calendarTodo is logged as not implemented
                // and null is returned, while the calendar case above still builds a handler.
                if (version >= BACKUP_VERSION_3) {
                    baseRestoreIndex = new CalendarTodoRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
            case "com.oplus.aimemory#billsDonate_Bills":
                if (version >= BACKUP_VERSION_3) {
                    baseRestoreIndex = new AIMemoryBillsRestore(mBackupConfigureHelper, resourceName);
                } else {
                    DmpLog.report(TAG, "this resource: " + resourceName + " , this version : " + version + " , no implement");
                }
                break;
        }

        // Only successes are cached, so a name rejected for its version repeats the whole check on
        // every later call.
        if (baseRestoreIndex != null) {
            mRestoreIndexMap.put(resourceName, baseRestoreIndex);
        }

        return baseRestoreIndex;
    }

    /**
     * mIsUpgrade is cleared before init because init only ever sets it to true.
     */
    public void resetState() {
        mIsUpgrade = false;
        mRestoreIndexMap.clear();
        mInvalidResources.clear();
        init();
    }
}
