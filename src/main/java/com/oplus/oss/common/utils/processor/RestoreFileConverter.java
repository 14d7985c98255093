/*
 * Turns one restored row into an update request. It checks the positional argument arrays, builds
 * the backup-side path from the row's relative path, confirms that the local target stays inside
 * the restore directory, and copies the file there through the plugin's file descriptor. It then
 * returns the new column value, the where clause and its argument as a three-element array. Every
 * failed check or error is logged and gives null, and the copy is only tried once all checks pass.
 */
package com.oplus.oss.common.utils.processor;

import android.content.ContentValues;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.backup.Constants;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class RestoreFileConverter {

    public static final String TAG = "RestoreFileConverter";

    /**
     * Inputs are read by position: sourceValues[0] is an Integer id, sourceValues[1] the relative
     * file path, destColumns[0] the column to fill, restoreConfigs[0] a BREngineConfig and
     * restorePlugins[0] a RestorePlugin. For example, sourceColumns[0]="id", id 7 and path
     * "a/b.jpg" give {values with column -> <restoreDir>/a/b.jpg, "id=?", {"7"}}.
     */
    public static Object restoreFile(Object[] sourceColumns, Object[] sourceValues, Object[] destColumns,
            Object[] restoreConfigs, Object[] restorePlugins) {
        // Both source arrays must line up and hold at least two entries, because sourceColumns[0]
        // later names the key column of the where clause.
        if (sourceValues == null || sourceValues.length < 2 || sourceColumns == null
                || sourceValues.length != sourceColumns.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 2 || " +
                    "sourceColumnNames is null or sourceColumnNames.length != sourceValues.length");
            return null;
        }

        Object assetIDValue = sourceValues[0];
        if (!(assetIDValue instanceof Integer)) {
            DmpLog.report(TAG,
                    String.format("sourceValues[0] or assetIDValue is not Integer," + "value = [%s]",
                            assetIDValue));
            return null;
        }
        int assetID = ((Integer) assetIDValue).intValue();
        Object uriValueObject = sourceValues[1];
        if (!(uriValueObject instanceof String)) {
            DmpLog.report(TAG, String.format("sourceValues[1] or uriValue is not String," +
                    "value = [%s]", uriValueObject));
            return null;
        } else {
            String uriValue = (String) uriValueObject;
            // Only the first entry of each of the remaining arrays is read.
            if (destColumns == null || destColumns.length < 1) {
                DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 2");
                return null;
            }

            Object uriDestColumnNameObject = destColumns[0];
            if (!(uriDestColumnNameObject instanceof String)) {
                DmpLog.report(TAG, String.format("destColumnNames[0] or uriDestColumnName is not String," + "value = [%s]",
                        uriDestColumnNameObject));
                return null;
            }

            String uriDestColumnName = (String) uriDestColumnNameObject;
            if (restoreConfigs == null || restoreConfigs.length < 1) {
                DmpLog.report(TAG, "restoreConfigs is null or restoreConfigs.length < 1");
                return null;
            }
            Object brEngineConfigObj = restoreConfigs[0];
            if (!(brEngineConfigObj instanceof BREngineConfig)) {
                DmpLog.report(TAG, String.format(
                        "restoreConfigs[0] or brEngineConfigObj is not BREngineConfig," + "value = [%s]",
                        brEngineConfigObj));
                return null;
            }

            BREngineConfig brEngineConfig = (BREngineConfig) brEngineConfigObj;
            if (restorePlugins == null || restorePlugins.length < 1) {
                DmpLog.report(TAG, "restorePlugins is null or restorePlugins.length < 1");
                return null;
            }
            Object backupPluginObj = restorePlugins[0];
            if (!(backupPluginObj instanceof RestorePlugin)) {
                DmpLog.report(TAG, String.format(
                        "restorePlugins[0] or backupPluginObj is not RestorePlugin," + "value = [%s]",
                        backupPluginObj));
                return null;
            }
            RestorePlugin dataRestorePlugin = (RestorePlugin) backupPluginObj;
            Object[] result = null;
            try {
                String restoreRootPath = brEngineConfig.getRestoreRootPath();
                DmpLog.debug(TAG, "restoreRootPath = " + DmpLog.sanitize(restoreRootPath));
                // The source path joins the restore root, the backup folder and the row's path as
                // given; it is only opened through the plugin, never through the local file
                // system.
                String backupPath = restoreRootPath + File.separator + Constants.BACKUP_FOLDER + File.separator +
                        uriValue;
                DmpLog.debug(TAG, "backupPath = " + DmpLog.sanitize(backupPath));
                Path restoreDir = Paths.get(FileUtils.getRestoreDirectory());
                Path destPath = Paths.get(FileUtils.getRestoreDirectory(), uriValue);
                // The check runs before anything is written, so a path such as "../x" that leaves
                // the restore directory, or one that resolves to the directory itself, returns
                // null.
                if (!isInsideDirectory(restoreDir, destPath)) {
                    DmpLog.report(TAG, "destPath is outside restore directory: " + DmpLog.sanitize(uriValue));
                    return null;
                }
                FileDescriptor fd = dataRestorePlugin.getFileDescriptor(backupPath);
                try (FileInputStream fis = new FileInputStream(fd)) {
                    // REPLACE_EXISTING lets a repeated restore overwrite an earlier copy.
                    // Files.copy does not create missing parent directories, so a nested path
                    // whose folders are absent fails here and gives null.
                    Files.copy(fis, destPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    DmpLog.report(TAG, "copy file, error: " + e);
                    return null;
                }
                ContentValues values = new ContentValues();
                // The stored value is the joined destination path as built, without the
                // normalization used in the containment check.
                values.put(uriDestColumnName, destPath.toFile().getPath());
                String where = sourceColumns[0] + "=?";
                String[] selectArgs = new String[] { String.valueOf(assetID) };
                result = new Object[] { values, where, selectArgs };
            } catch (Exception e) {
                DmpLog.report(TAG, "convert uri, error: " + e);
                return null;
            }
            return result;
        }
    }

    /**
     * Both paths are made absolute and normalized, so "." and ".." segments are resolved by text
     * only, without following links. Path.startsWith compares whole name elements, so
     * "/r/restore2" is not inside "/r/restore". The base itself counts as outside.
     */
    private static boolean isInsideDirectory(Path baseDir, Path target) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        return !resolved.equals(base) && resolved.startsWith(base);
    }
}
