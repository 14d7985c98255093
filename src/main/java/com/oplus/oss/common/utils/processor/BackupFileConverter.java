/*
 * Copies an asset's file into the backup folder and records the copy's name in the asset row.
 * convertUriPath checks the asset id, source path and destination column, then takes the
 * BREngineConfig and the BackupPlugin from the first slot of their arrays. It builds a name from
 * the MD5 hex of the file path plus the original extension, and writes the file through a
 * descriptor the plugin opens for the target path. The result is ContentValues, a where clause and
 * its arguments keyed by the asset id, or null on bad input or a failed copy.
 */
package com.oplus.oss.common.utils.processor;

import android.content.ContentValues;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.oss.backup.Constants;
import com.oplus.oss.common.utils.DmpLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;

public class BackupFileConverter {
    public static final String TAG = "BackupFileConverter";

    /**
     * sourceValues must hold the Integer asset id and then the String file path. engineConfigs and
     * backupPlugins are read only at index 0, and each must hold an object of the expected type.
     */
    public static Object convertUriPath(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames, Object[] engineConfigs, Object[] backupPlugins) {
        if (sourceValues == null || sourceValues.length < 2 || sourceColumnNames == null || sourceValues.length != sourceColumnNames.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 2 || sourceColumnNames is null or sourceColumnNames.length != sourceValues.length");
            return null;
        }
        Object assetIDValue = sourceValues[0];
        if (!(assetIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[0] or assetIDValue is not Integer,value = [%s]", assetIDValue));
            return null;
        }
        int assetID = (Integer) assetIDValue;
        Object uriValue = sourceValues[1];
        if (!(uriValue instanceof String)) {
            DmpLog.report(TAG, String.format("sourceValues[1] or uriValue is not String,value = [%s]", uriValue));
            return null;
        }
        String uriPath = (String) uriValue;

        if (destColumnNames == null || destColumnNames.length < 1) {
            DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 2");
            return null;
        }
        Object uriDestColumnNameValue = destColumnNames[0];
        if (!(uriDestColumnNameValue instanceof String)) {
            DmpLog.report(TAG, String.format("destColumnNames[0] or uriDestColumnName is not String,value = [%s]", uriDestColumnNameValue));
            return null;
        }
        String uriDestColumnName = (String) uriDestColumnNameValue;

        if (engineConfigs == null || engineConfigs.length < 1) {
            DmpLog.report(TAG, "engineConfigs is null or engineConfigs.length < 1");
            return null;
        }
        Object brEngineConfigObj = engineConfigs[0];
        if (!(brEngineConfigObj instanceof BREngineConfig)) {
            DmpLog.report(TAG, String.format("engineConfigs[0] or brEngineConfigObj is not BREngineConfig,value = [%s]", brEngineConfigObj));
            return null;
        }
        BREngineConfig brEngineConfig = (BREngineConfig) brEngineConfigObj;

        if (backupPlugins == null || backupPlugins.length < 1) {
            DmpLog.report(TAG, "backupPlugins is null or backupPlugins.length < 1");
            return null;
        }
        Object backupPluginObj = backupPlugins[0];
        if (!(backupPluginObj instanceof BackupPlugin)) {
            DmpLog.report(TAG, String.format("backupPlugins[0] or backupPluginObj is not BackupPlugin,value = [%s]", backupPluginObj));
            return null;
        }
        BackupPlugin backupPlugin = (BackupPlugin) backupPluginObj;

        try {
            File backupFile = new File(uriPath);
            boolean isFile = backupFile.isFile();
            boolean fileIsExist = backupFile.exists();
            DmpLog.debug(TAG, "uri = " + DmpLog.sanitize(uriPath) + ",isFile = " + isFile + ",fileIsExist = " + fileIsExist);
            String fileName = "";
            // A path that is missing or names a directory skips the copy and leaves fileName
            // empty, so the row is still updated, with an empty string.
            if (isFile && fileIsExist) {
                String name = backupFile.getName();
                // The extension is the text after the last dot: report.pdf gives pdf,
                // archive.tar.gz gives gz, and a name with no dot gives an empty string.
                int lastIndexOf = name.lastIndexOf(".");
                if (lastIndexOf >= 0) {
                    fileName = name.substring(lastIndexOf + 1);
                }
                // The hash covers the full path, so /a/x.jpg and /b/x.jpg get different names; a
                // name with no extension still ends in a bare dot.
                fileName = DigestUtils.md5Hex(backupFile.getPath()) + "." + fileName;

                String backupRootPath = brEngineConfig.getBackupRootPath();
                DmpLog.debug(TAG, "backupRootPath = " + DmpLog.sanitize(backupRootPath));
                // The target is backupRootPath, then Constants.BACKUP_FOLDER, then the hashed
                // name, joined with the platform separator.
                String backupPath = backupRootPath + File.separator + Constants.BACKUP_FOLDER + File.separator +fileName;
                DmpLog.debug(TAG, "backupPath = " + DmpLog.sanitize(backupPath));

                // Copy the file into the backup folder through the plugin's file descriptor
                FileDescriptor fileDescriptor = backupPlugin.getFileDescriptor(backupPath);
                // try-with-resources closes the stream after copying. A copy failure is logged and
                // returns null, so no update is produced for this asset.
                try (FileOutputStream outputStream = new FileOutputStream(fileDescriptor)) {
                    Files.copy(Paths.get(uriPath), outputStream);
                } catch (IOException e) {
                    DmpLog.report(TAG, "Files copy, error: " + e);
                    return null;
                }
            }


            // The where clause uses only the first source column, for example "asset_id=?" with
            // {"5"} for asset 5.
            Object assetIDColumnName = sourceColumnNames[0];
            Object[] out = new Object[3];
            ContentValues contentValues = new ContentValues();
            contentValues.put(uriDestColumnName, fileName);
            out[0] = contentValues;
            out[1] = assetIDColumnName + "=?";
            out[2] = new String[]{String.valueOf(assetID)};
            return out;
        } catch (Exception e) {
            DmpLog.report(TAG, "convert uri, error: " + e);
        }
        return null;
    }
}
