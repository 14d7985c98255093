/*
 * Supplies the SQLCipher passphrases used for the app's database files. The main passphrase is
 * created once from 32 random bytes, persisted in an encrypted preferences file and then cached in
 * memory. A second, separately stored passphrase is held for restored databases. Each accessor is
 * synchronized on the singleton, so the cached fields are read and written under one lock. On
 * debuggable builds every getter returns an empty string and the setter stores nothing.
 */
package com.oplus.oss.enginecore.storageengine;

import android.text.TextUtils;
import android.util.Base64;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.config.ConfigManager;
import com.oplus.sdp.shortdata.SdpEncryptedSharedPreferences;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.DataSecurityLevel;

import java.security.SecureRandom;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabasePwdHelper {

    private static final String TAG = "DatabasePwdHelper";

    /**
     * In-memory copy of the main passphrase; set on the first successful getDatabasePwd and
     * cleared again if that call fails.
     */
    public String passphrase;
    /**
     * Cached value of the restore passphrase; may be null when nothing is stored yet.
     */
    public String restoredPassphrase;

    public DatabasePwdHelper() {
        // The SQLCipher native libraries must be loaded before any SQLCipher database call, so
        // creating the singleton does that once.
        SQLiteDatabase.loadLibs(ContextUtils.getContext());
    }

    public static boolean isStorageDisabled() {
        return ContextUtils.isDebuggable();
    }

    public static volatile DatabasePwdHelper instance;

    public static DatabasePwdHelper getInstance() {
        if (instance == null) {
            synchronized (DatabasePwdHelper.class) {
                if (instance == null) {
                    instance = new DatabasePwdHelper();
                }

            }
        }
        return instance;
    }

    public synchronized String getDatabasePwd() {
        if (isStorageDisabled()) {
            return "";
        }
        // Once cached, the preferences file is not read again for the life of the process.
        if (!TextUtils.isEmpty(passphrase)) {
            return passphrase;
        }
        try {
            SdpEncryptedSharedPreferences preferences =
                    new SdpEncryptedSharedPreferences(
                            ContextUtils.getContext(), "dmp_sql_cipher.xml");
            passphrase = preferences.getString("key_pwd", null);

            if (TextUtils.isEmpty(passphrase)) {
                // 32 random bytes become a 44-character Base64 string, for example 32 → 11 groups
                // of 3 bytes → 44 characters. NO_WRAP keeps it on one line.
                byte[] bytes = new byte[32];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(bytes);
                SdpEncryptedSharedPreferences.Editor editor = preferences.edit();

                passphrase = Base64.encodeToString(bytes, Base64.NO_WRAP);
                editor.putString("key_pwd", passphrase,
                        DataSecurityLevel.SECURITY_LEVEL_S3,
                        DataProtectionLevel.PROTECTION_LEVEL_CP);
                editor.apply();
            }

            return passphrase;
        } catch (Exception e) {
            DmpLog.report(TAG,
                    "getDatabasePwd happen error : " + e);
            // A new key whose write failed is not kept: a database keyed with it could not be
            // opened after a restart.
            passphrase = null;
        }
        DmpLog.debug(TAG, "passphraseStr = null");
        return "";
    }

    //getDatabasePwd from resource
    public String getResourcePassphrase(final String resourceName) {
        // A resource unknown to ConfigManager gives null, which callers can tell apart from the
        // empty string returned for a database without a key.
        if (ConfigManager.getInstance().getResourceId(resourceName) == -1) {
            return null;
        }

        String databaseName = resourceName + "-mini-search.db";

        // The flag key is the same one DatabasesConvertUtils writes after converting a database,
        // so this reads the recorded encryption state of that file.
        if (DmpSettings.getBoolean("encrypted_exist_database_key"
                + databaseName, false)) {
            return getDatabasePwd();
        } else {
            return "";
        }
    }

    public synchronized String getRestoreDatabasePwd() {
        if (isStorageDisabled()) {
            return "";
        }
        try {
            // A stored-null result stays null in the cache, so the next call reads the preferences
            // file again.
            if (restoredPassphrase == null) {
                SdpEncryptedSharedPreferences preferences =
                        new SdpEncryptedSharedPreferences(
                                ContextUtils.getContext(), "dmp_sql_cipher.xml");
                this.restoredPassphrase = preferences.getString("key_restore_database_pwd", null);
            }
            return restoredPassphrase;
        } catch (Exception e) {
            DmpLog.report(TAG,
                    "getDatabasePwd happen error : " + e);
        }
        return "";
    }

    public synchronized void setRestoreDatabasePwd(final String key) {
        if (ContextUtils.isDebuggable()) {
            return;
        }
        try {
            // The cache is set before the write, so the new key is returned by
            // getRestoreDatabasePwd even if persisting it fails below.
            this.restoredPassphrase = key;
            SdpEncryptedSharedPreferences preferences =
                    new SdpEncryptedSharedPreferences(
                            ContextUtils.getContext(), "dmp_sql_cipher.xml");
            SdpEncryptedSharedPreferences.Editor editor = preferences.edit();
            editor.putString("key_restore_database_pwd", restoredPassphrase,
                    DataSecurityLevel.SECURITY_LEVEL_S3,
                    DataProtectionLevel.PROTECTION_LEVEL_CP);
            editor.apply();
        } catch (Exception e) {
            DmpLog.report(TAG,
                    "getDatabasePwd happen error : " + e);
        }
    }
}
