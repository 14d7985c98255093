/*
 * Chooses the restore handler by reading a configuration file through the RestorePlugin. In
 * encryption mode it always builds an EncryptionRestore from encryption.json, and that content may
 * be null. Otherwise it tries summary.json in the backup folder for a DatabaseRestore. Next it
 * tries Setting/DataMiddlePlatform/dmp_ai.json for a DmpConfigureRestore, and returns null if both
 * are missing or empty. factory wraps the selection so any exception is logged, submitted as a
 * tracking event and turned into null.
 */
package com.oplus.oss.backup;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.backup.event.DatabaseRestore;
import com.oplus.oss.backup.event.DmpConfigureRestore;
import com.oplus.oss.backup.event.EncryptionRestore;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.FatalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class SimpleRestoreFactory implements IRestoreFactory {

    public static final String TAG = "SimpleRestoreFactory";

    private final boolean mIsEncryption;

    public SimpleRestoreFactory(boolean isEncryption) {
        this.mIsEncryption = isEncryption;
    }

    /**
     * Reads a whole file as UTF-8 text. A missing descriptor or a read error throws
     * FatalException.
     */
    private String getEncryptionConfigureContent(RestorePlugin restorePlugin, String encryptionPath) {
        FileDescriptor fileDescriptor = restorePlugin.getFileDescriptor(encryptionPath, ParcelFileDescriptor.MODE_READ_ONLY);
        if (fileDescriptor == null) {
            throw new FatalException("恢复fileDescriptor is null", 201);
        }

        String result;
        try (FileInputStream inputStream = new FileInputStream(fileDescriptor);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            byte[] buffer = new byte[8192];
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                // Reads chunks of up to 8192 bytes until read returns -1 at end of stream.
                for (int length; (length = bufferedInputStream.read(buffer, 0, buffer.length)) != -1; ) {
                    outputStream.write(buffer, 0, length);
                }
                // Decoding once after the full read keeps multi-byte UTF-8 characters intact when
                // they are split across chunks.
                result = outputStream.toString("utf-8");
            }
        } catch (IOException e) {
            DmpLog.error(TAG, "read summary json file error = " + e);
            throw new FatalException("恢复IO异常", 202);
        }

        return result;
    }

    /**
     * Reads the same way as above, but a missing descriptor returns null when isThrowException is
     * false. An IOException while reading still throws FatalException whatever the flag.
     */
    private String getRestoreConfigureContent(RestorePlugin restorePlugin, String backupPath, boolean isThrowException) {
        FileDescriptor fileDescriptor = restorePlugin.getFileDescriptor(backupPath, ParcelFileDescriptor.MODE_READ_ONLY);
        if (fileDescriptor == null) {
            if (isThrowException) {
                throw new FatalException("恢复fileDescriptor is null", 201);
            } else {
                return null;
            }
        }

        String result;
        try (FileInputStream inputStream = new FileInputStream(fileDescriptor);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            byte[] buffer = new byte[8192];
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                for (int length; (length = bufferedInputStream.read(buffer, 0, buffer.length)) != -1; ) {
                    outputStream.write(buffer, 0, length);
                }
                result = outputStream.toString("utf-8");
            }
        } catch (IOException e) {
            DmpLog.error(TAG, "read summary json file error = " + e);
            throw new FatalException("恢复IO异常", 202);
        }

        return result;
    }

    private IRestore getRestore(RestorePlugin restorePlugin, BREngineConfig backupConfig) {
        String rootPath = backupConfig.getRestoreRootPath();
        String backupPath;

        if (mIsEncryption) {
            backupPath = rootPath + File.separator + Constants.ENCRYPTION_BACKUP_FOLDER +
                    File.separator + "encryption.json";
            // With the flag false, a missing encryption.json gives null content, which is still
            // passed to EncryptionRestore.
            String encryptionContent = getRestoreConfigureContent(restorePlugin, backupPath, false);
            DmpLog.debug(TAG, "encryptionContent length = "
                    + (encryptionContent == null ? 0 : encryptionContent.length()));
            return new EncryptionRestore(encryptionContent);
        }

        String summaryContent;
        backupPath = rootPath + File.separator + Constants.BACKUP_FOLDER + File.separator + "summary.json";
        summaryContent = getRestoreConfigureContent(restorePlugin, backupPath, false);
        // isEmpty covers both a missing file (null) and an empty one, and either case falls
        // through to the next source.
        if (!TextUtils.isEmpty(summaryContent)) {
            DmpLog.debug(TAG, "summaryContent = " + summaryContent);
            return new DatabaseRestore(summaryContent);
        }

        // This path sits directly under the restore root, not inside BACKUP_FOLDER.
        backupPath = backupConfig.getRestoreRootPath() + File.separator + "Setting/DataMiddlePlatform/dmp_ai.json";
        String configurationContent = getRestoreConfigureContent(restorePlugin, backupPath, false);
        if (!TextUtils.isEmpty(configurationContent)) {
            return new DmpConfigureRestore(configurationContent);
        }
        DmpLog.report(TAG, "new and old backup configure file does not exist");
        // Null means no configuration file was found. factory also returns null on errors, so a
        // caller sees the same result in both cases.
        return null;
    }

    @Override
    public IRestore factory(RestorePlugin restorePlugin, BREngineConfig backupConfig) {
        try {
            return getRestore(restorePlugin, backupConfig);
        } catch (Exception e) {
            String msg = "factory error: " + e;
            DmpLog.error(TAG, msg);
            BuriedManager.getInstance().submit(BuriedModel.createSimpleEvent(19002, msg));
            return null;
        }
    }
}
