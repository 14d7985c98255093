/*
 * Loads a JSON summary of backed-up databases from the backup configure file once, when the helper
 * is constructed, and answers lookups against it. When the file is missing, unreadable or
 * unparsable, the summary stays null. existConfigure then reports false, and
 * getIndexDatabaseEntity returns null rather than throwing.
 */
package com.oplus.oss.backup;

import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

public class BackupConfigureHelper {
    public static final String TAG = "BackupConfigureHelper";
    private BackupSummaryEntity mSummaryEntity;

    /**
     * Any exception from init, including IOException and parse failures, is only logged, so
     * construction never fails and the helper is simply empty.
     */
    public BackupConfigureHelper() {
        try {
            init();
        } catch (Exception exception) {
            DmpLog.report(TAG, "init happen error : " + exception);
        }
    }

    private void init() throws IOException {
        String backupConfigurePath = FileUtils.getBackupConfigurePath();
        File configureFile = new File(backupConfigurePath);
        // A missing file is not an error: mSummaryEntity is left null and callers see
        // existConfigure return false.
        if (!configureFile.exists()) {
            DmpLog.report(TAG, "backup file configure file does not exists");
            return;
        }
        // The whole file is read into memory and decoded as UTF-8 before Gson parses it.
        byte[] bytes = Files.readAllBytes(Paths.get(backupConfigurePath));
        String configureContent = new String(bytes, StandardCharsets.UTF_8);
        DmpLog.debug(TAG, "configureContent = " + DmpLog.sanitize(configureContent));
        mSummaryEntity = GsonHelper.fromJson(configureContent, BackupSummaryEntity.class);
    }

    public boolean existConfigure() {
        return mSummaryEntity != null;
    }

    public BackupDatabaseEntity getIndexDatabaseEntity(String resource) {
        if (mSummaryEntity == null) {
            DmpLog.report(TAG, "getIndexDatabaseEntity mSummaryEntity is null");
            return null;
        }
        Optional<BackupDatabaseEntity> targetEntity;
        DmpLog.debug(TAG, "mSummaryEntity");
        targetEntity = mSummaryEntity.getDatabaseEntities().stream().filter(backupDatabaseEntity -> {
            String configResource = backupDatabaseEntity.getResource();
            if (TextUtils.equals(resource, "com.oneplus.note#note") ||
                    TextUtils.equals(resource, "com.coloros.note#note")) {
                if (TextUtils.equals(configResource, "com.oneplus.note#note") ||
                        TextUtils.equals(configResource, "com.coloros.note#note")) {
                    return true;
                }
                return false;
            }
            if (TextUtils.equals(resource, "com.oneplus.note#todo") ||
                    TextUtils.equals(resource, "com.coloros.note#todo")) {
                if (TextUtils.equals(configResource, "com.oneplus.note#todo") ||
                        TextUtils.equals(configResource, "com.coloros.note#todo")) {
                    return true;
                }
                return false;
            }
            // Any other resource needs an exact match; TextUtils.equals counts two nulls as equal,
            // so a null request matches an entry with a null resource.
            return TextUtils.equals(configResource, resource);
        }).findFirst();
        return targetEntity.orElse(null);
    }

    public BackupSummaryEntity getSummaryEntity() {
        return mSummaryEntity;
    }
}
