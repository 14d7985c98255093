/*
 * Keeps each database file's encryption state in line with what ConfigManager says its resource
 * supports. A per-database DmpSettings flag records whether the file is currently keyed. When the
 * flag and the config disagree, the file is rewritten with sqlcipher_export into a scratch copy,
 * which is then copied back over the original through copyFile. getDatabaseKey decides which
 * direction to take and returns the key to open the file with. The other methods do one conversion
 * each and update the flag only when the copy back succeeds.
 */
package com.oplus.oss.enginecore.storageengine;

import android.text.TextUtils;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DatabasesConvertUtils {

    private static final String TAG = "DatabasesConvertUtils";

    private static final String ENCRYPTED_PREFIX = "encrypted_exist_database_key";

    /**
     * Four cases by (flag, supported): (true, true) returns the passphrase; (true, false) runs
     * encryptDatabase; (false, true) runs decryptDatabase; (false, false) returns an empty string.
     * A resource id of -1 logs and returns null. The method is synchronized on the class, so only
     * one conversion runs at a time.
     */
    public static synchronized String getDatabaseKey(final int resourceId,
                                                     final String databaseName) {
        final String passphrase = DatabasePwdHelper.getInstance()
                .getDatabasePwd();
        final boolean oldEncryptedState = DmpSettings.getBoolean(ENCRYPTED_PREFIX
                + databaseName, false);
        if (resourceId != -1) {
            boolean isSupportEncryption = ConfigManager.getInstance()
                    .isSupportEncryptionDatabase(ConfigManager.getInstance()
                            .getResource(resourceId));

            DmpLog.debug(TAG,"oldEncryptedState = " + oldEncryptedState +
                    ", isSupportEncryption = " + isSupportEncryption + ", keyIsEmpty =  " +
                    TextUtils.isEmpty(passphrase));

            if (oldEncryptedState) {

                if (isSupportEncryption) {
                    return passphrase;
                } else {
                    return encryptDatabase(databaseName, passphrase);
                }

            } else {
                if (isSupportEncryption) {
                    return decryptDatabase(databaseName, passphrase);
                } else {
                    return "";
                }
            }
        } else {
            DmpLog.report(TAG,"mResourceID is invalid");
        }

        return null;
    }

    public static boolean copyFile(final File sourceFile, final File targetFile) {
        if (!sourceFile.exists()) {
            DmpLog.debug(TAG,"sourceFile do not exist, " +
                    "source path = " + sourceFile.getPath());
            return false;
        }
        // Writing to a ".tmp" sibling and renaming keeps the target from being left half-written
        // if the copy fails partway.
        File tempFile = new File(targetFile.getPath() + ".tmp");
        if (tempFile.exists()) {
            DmpLog.debug(TAG,"delete state = " + tempFile.delete());
        }
        try(InputStream inputStream = new FileInputStream(sourceFile);
            OutputStream outputStream = new FileOutputStream(tempFile);) {
            int byteRead;
            byte[] buffer = new byte[8192];
            while ((byteRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteRead);
            }
            // Closed explicitly before the rename so all bytes are flushed; the try-with-resources
            // close that follows has no further effect.
            outputStream.close();
            if (tempFile.renameTo(targetFile)) {
                return true;
            }
        } catch (Exception e) {
            DmpLog.report(TAG,"copy file happen error: " + e);
        }
        // Reached on a read or write error or a failed rename; a successful copy returns above,
        // because its temp file has already been renamed away.
        tempFile.delete();
        return false;
    }

    public static String encryptDatabase(final String encryptedDbName, String passphrase) {
        SQLiteDatabase encryptedDatabase = null;
        SQLiteDatabase unEncryptedDatabase = null;
        try {
            String encryptedDbPath = ContextUtils.getContext().
                    getDatabasePath(encryptedDbName).getPath();
            // A missing file has nothing to convert, so the flag is set to false and an empty
            // string is returned straight away.
            if (!new File(encryptedDbPath).exists()) {
                DmpLog.debug(TAG,"do not exist need encrypt databases, " +
                        "encryptedDbPath = " + encryptedDbPath);
                DmpSettings.setBoolean(ENCRYPTED_PREFIX + encryptedDbName, false);
                return "";
            }

            String unencryptedDbPath = FileUtils.getTempDirectory()
                    + File.separator + encryptedDbName;
            DmpLog.debug(TAG,"unencryptedDbPath = " + unencryptedDbPath
                    + " , encryptedDbPath = " + encryptedDbPath);

            File unEncryptedFile = new File(unencryptedDbPath);
            if (unEncryptedFile.exists()) {
                // A leftover scratch file from an earlier run is removed so the export starts from
                // an empty database.
                unEncryptedFile.delete();
            }

            encryptedDatabase = SQLiteDatabase.openDatabase(encryptedDbPath, passphrase,
                    null, SQLiteDatabase.OPEN_READWRITE, null, null);

            int version = encryptedDatabase.getVersion();

            // The scratch file is opened without a passphrase only to create it and give it the
            // source's version number; it is closed again and then reached through ATTACH.
            unEncryptedDatabase = SQLiteDatabase.openOrCreateDatabase(unencryptedDbPath,
                    (byte[]) null, null);
            if (unEncryptedDatabase.getVersion() != version) {
                unEncryptedDatabase.setVersion(version);
            }
            unEncryptedDatabase.close();
            unEncryptedDatabase = null;

            // After the three statements the scratch file holds all tables of the opened file,
            // written under the key given in ATTACH.
            String sqlExport = "ATTACH DATABASE '" + unencryptedDbPath
                    + "' AS plaintext KEY '';";
            encryptedDatabase.rawExecSQL(sqlExport);

            sqlExport = "SELECT sqlcipher_export('plaintext');";
            encryptedDatabase.rawExecSQL(sqlExport);

            sqlExport = "DETACH DATABASE plaintext;";
            encryptedDatabase.rawExecSQL(sqlExport);

            encryptedDatabase.close();
            encryptedDatabase = null;

            File sourceFile = new File(encryptedDbPath);
            File targetFile = new File(unencryptedDbPath);

            // The arguments run from the scratch copy to the original path, so the converted
            // content replaces the database file in place.
            boolean copyState = copyFile(targetFile, sourceFile);

            targetFile.delete();

            DmpLog.debug(TAG,"encryptedDbPath = " + encryptedDbName
                    + " encrypt complete");

            // The flag and the returned key change only when the copy back worked; on failure the
            // original file and passphrase are kept and returned.
            if (copyState) {
                DmpSettings.setBoolean(ENCRYPTED_PREFIX + encryptedDbName, false);
                passphrase = "";
            }
        } catch (Exception e) {
            DmpLog.error(TAG,"encryptedDbPath = " + encryptedDbName
                    + " encryptedDatabase error = " + e);
        } finally {
            if (encryptedDatabase != null && encryptedDatabase.isOpen()) {
                encryptedDatabase.close();
            }
            if (unEncryptedDatabase != null && unEncryptedDatabase.isOpen()) {
                unEncryptedDatabase.close();
            }
        }
        return passphrase;
    }

    public static String decryptDatabase(final String unencryptedDbName,
                                         String passphrase) {
        SQLiteDatabase encryptedDatabase = null;
        SQLiteDatabase unEncryptedDatabase = null;
        try {
            String unencryptedDbPath = ContextUtils.getContext().
                    getDatabasePath(unencryptedDbName).getPath();
            // When no file exists yet the flag is set to true and the passphrase returned, so the
            // file is created keyed when it is first opened.
            if (!new File(unencryptedDbPath).exists()) {
                DmpLog.debug(TAG,"do not exist need encrypt databases, " +
                        "unencryptedDbPath = " + unencryptedDbPath);
                DmpSettings.setBoolean(ENCRYPTED_PREFIX + unencryptedDbName, true);
                return passphrase;
            }

            // The keyed copy is built under the database directory with the same file name, then
            // copied over the path from getDatabasePath.
            String encryptedDbPath = FileUtils.getDatabaseDirectory()
                    + File.separator + unencryptedDbName;
            DmpLog.debug(TAG,"unencryptedDbPath = " + unencryptedDbPath
                    + " , encryptedDbPath = " + encryptedDbPath);

            unEncryptedDatabase = SQLiteDatabase.openDatabase(unencryptedDbPath, (byte[]) null,
                    (SQLiteDatabase.CursorFactory) null, SQLiteDatabase.OPEN_READWRITE,
                    (SQLiteDatabaseHook) null, (DatabaseErrorHandler) null);

            int version = unEncryptedDatabase.getVersion();

            File encryptedFile = new File(encryptedDbPath);
            if (encryptedFile.exists()) {
                encryptedFile.delete();
            }
            encryptedDatabase = SQLiteDatabase.openOrCreateDatabase(encryptedDbPath,
                    passphrase, null);

            if (encryptedDatabase.getVersion() != version) {
                encryptedDatabase.setVersion(version);
            }
            encryptedDatabase.close();

            // The passphrase is put directly into the SQL text, so the attached copy is keyed with
            // it.
            String sqlExport = "ATTACH DATABASE '" + encryptedDbPath
                    + "' AS plaintext KEY '" + passphrase + "';";
            unEncryptedDatabase.rawExecSQL(sqlExport);

            sqlExport = "SELECT sqlcipher_export('plaintext');";
            unEncryptedDatabase.rawExecSQL(sqlExport);

            sqlExport = "DETACH DATABASE plaintext;";
            unEncryptedDatabase.rawExecSQL(sqlExport);
            unEncryptedDatabase.close();

            File sourceFile = new File(encryptedDbPath);
            File targetFile = new File(unencryptedDbPath);

            boolean copyResult = copyFile(sourceFile, targetFile);

            sourceFile.delete();

            DmpLog.debug(TAG,"databaseName = " + unencryptedDbName
                    + " encrypt complete");

            // On a failed copy the flag stays false and an empty key is returned, which matches
            // the original file that stays in place.
            if (copyResult) {
                DmpSettings.setBoolean(ENCRYPTED_PREFIX + unencryptedDbName, true);
            } else {
                passphrase = "";
            }
        } catch (Exception e) {
            DmpLog.error(TAG,"databaseName = " + unencryptedDbName +
                    " encryptedDatabase error = " + e);
            // Any error during conversion also returns an empty key, leaving the flag unchanged.
            passphrase = "";
        } finally {
            if (encryptedDatabase != null && encryptedDatabase.isOpen()) {
                encryptedDatabase.close();
            }
            if (unEncryptedDatabase != null && unEncryptedDatabase.isOpen()) {
                unEncryptedDatabase.close();
            }
        }
        return passphrase;
    }
}
