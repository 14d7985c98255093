package com.oplus.sdp.shortdata;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.oplus.sdp.crypto2.DataProtector;
import com.oplus.sdp.crypto3.Base64Utils;
import com.oplus.sdp.crypto3.SecurityLevelValidator;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.exception.KeyOperationException;
import com.oplus.sdp.keymanager.KeyManagerFactory;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.DataSecurityLevel;
import com.oplus.sdp.utils.LogUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A helper class to manage database creation and version management.
 * This class wraps the android.database.SQLiteOpenHelper.
 */
public class SdpSQLiteOpenHelperWrapper {
    private final SQLiteOpenHelper sqliteHelper;
    private final Context context;
    private SQLiteDatabase database;
    private static final String TAG = "SdpSQLiteOpenHelperWrapper";
    private static final String TABLE_NAME = "_sdp_protect_table_";
    /**
     * Cache of column settings keyed by buildKey(table, column). The same map instance is passed
     * to every SdpEncryptedSQLiteDataBase returned by getReadableDatabase or getWritableDatabase.
     */
    private Map<String, ColumnProtectionConfig> columnCache = new HashMap<>();

    /**
     * the constructor method
     * @param context the context of an Application
     * @param sqliteHelper Android official SQLiteOpenHelper class
     */
    public SdpSQLiteOpenHelperWrapper(Context context, SQLiteOpenHelper sqliteHelper) {
        this.sqliteHelper = sqliteHelper;
        this.context = context;
        // The database is opened right away so the constructor can check for and load or create
        // the protect table.
        this.database = sqliteHelper.getWritableDatabase();

        // Double-checked creation. The cheap check runs without a lock, and the check is repeated
        // under the lock before the table is created.
        if (tableExists()) {
            LogUtils.d(TAG, TABLE_NAME + " table exist, try to parse");
            loadProtectTable();
        } else {
            //just for the first time to create _sdp_protect_table_
            synchronized (SdpSQLiteOpenHelperWrapper.class) {
                // The lock is on the class, so it is shared by every wrapper in the process. Two
                // wrappers built at the same time cannot both issue "create table".
                if (tableExists()) {
                    LogUtils.d(TAG, TABLE_NAME + " table exist, try to parse");
                    loadProtectTable();
                } else {
                    LogUtils.d(TAG, TABLE_NAME + " table not exist, try to create");
                    createProtectTable();
                }
            }
        }
    }

    /**
     * just update the table name of _sdp_protect_table_
     * @param oldTableName the oldTableName which want to be changed
     * @param newTableName the newTableName
     * @return the num of records which has been changed
     */
    public int updateProtectTable(String oldTableName, String newTableName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tableName", newTableName);

        String[] whereArgs = new String[]{oldTableName};
        synchronized (SdpSQLiteOpenHelperWrapper.class) {
            // Every protect row for the old table name is renamed, whatever its column.
            int affectedRows = getOpenDatabase().update(TABLE_NAME, contentValues,
                    "tableName=?", whereArgs);

            //table_name is the first filed in the key, so need rebuild key
            Map<String, ColumnProtectionConfig> tempColumnCache = new HashMap<>();
            // Cache keys start with the table name, so renamed entries need new keys. Entries for
            // other tables are copied under their recomputed keys, and null values are dropped.
            for (String oldKey : columnCache.keySet()) {
                ColumnProtectionConfig columnProtectionConfig = columnCache.get(oldKey);
                if (columnProtectionConfig != null && columnProtectionConfig.getTableName().equals(oldTableName)) {
                    ColumnProtectionConfig newColumnProtectionConfig = new ColumnProtectionConfig(
                            newTableName,
                            columnProtectionConfig.getColumnName(),
                            columnProtectionConfig.getProtectionLevel(),
                            columnProtectionConfig.getSecurityLevel(),
                            columnProtectionConfig.getEncryptedDataKey(),
                            columnProtectionConfig.getAad(),
                            columnProtectionConfig.isPreciseQuery()
                    );
                    String key = buildKey(newTableName, columnProtectionConfig.getColumnName());
                    tempColumnCache.put(key, newColumnProtectionConfig);
                } else if (columnProtectionConfig != null) {
                    tempColumnCache.put(buildKey(columnProtectionConfig.getTableName(),
                                    columnProtectionConfig.getColumnName()),
                            columnProtectionConfig
                    );
                }
            }
            // The old map is refilled from a new map rather than being edited while its key set is
            // being walked.
            columnCache.clear();
            columnCache.putAll(tempColumnCache);
            return affectedRows;
        }
    }

    /**
     * just update the column name of _sdp_protect_table_
     * @param tableName which table will be changed column name
     * @param oldColumnName the oldColumnName which want to be changed
     * @param newColumnName the newColumnName
     * @return the num of records which has been changed
     */
    public int updateProtectTable(String tableName, String oldColumnName, String newColumnName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("columnName", newColumnName);

        String[] whereArgs = new String[]{tableName, oldColumnName};
        synchronized (SdpSQLiteOpenHelperWrapper.class) {
            // Only the row matching both tableName and oldColumnName is renamed.
            int affectedRows = getOpenDatabase().update(TABLE_NAME, contentValues,
                    "tableName=? and columnName=?", whereArgs);

            //table_name and column is the first filed in the key, so need rebuild key
            Map<String, ColumnProtectionConfig> tempColumnCache = new HashMap<>();
            // Only the entry for this table and old column gets a new key. For example, "t__a" becomes
            // "t__b". Every other entry keeps its recomputed key.
            for (String oldKey : columnCache.keySet()) {
                ColumnProtectionConfig columnProtectionConfig = columnCache.get(oldKey);
                if (columnProtectionConfig != null
                        && columnProtectionConfig.getTableName().equals(tableName)
                        && columnProtectionConfig.getColumnName().equals(oldColumnName)
                ) {
                    ColumnProtectionConfig newColumnProtectionConfig = new ColumnProtectionConfig(
                            tableName,
                            newColumnName,
                            columnProtectionConfig.getProtectionLevel(),
                            columnProtectionConfig.getSecurityLevel(),
                            columnProtectionConfig.getEncryptedDataKey(),
                            columnProtectionConfig.getAad(),
                            columnProtectionConfig.isPreciseQuery()
                    );
                    String key = buildKey(tableName, newColumnName);
                    tempColumnCache.put(key, newColumnProtectionConfig);
                } else if (columnProtectionConfig != null) {
                    tempColumnCache.put(buildKey(columnProtectionConfig.getTableName(),
                                    columnProtectionConfig.getColumnName()),
                            columnProtectionConfig
                    );
                }
            }
            columnCache.clear();
            columnCache.putAll(tempColumnCache);
            return affectedRows;
        }
    }

    /**
     * Encrypt dek, generate when not set manually
     * @param context android.content.Context
     * @param protectionLevel protection level of the dek in keystore
     * @param dek the data encrypted key
     * @return encrypted dek
     * @throws CipherOperationException if encryption or decryption cannot be used
     * @throws JSONException if the key in the provided JSON is not available
     * @throws KeyOperationException if generate or fetch a key process has exception
     */
    private static String encryptDataKey(Context context, DataProtectionLevel protectionLevel, byte[] dek)
            throws CipherOperationException, JSONException, KeyOperationException {
        // Fixed sizes: a 12-byte IV and 16 bytes of AAD, both drawn fresh on every call.
        byte[] iv = new byte[12];
        byte[] aad = new byte[16];

        // NP level stores no wrapped key. Callers then write null into encryptedDataKey.
        if (protectionLevel == DataProtectionLevel.PROTECTION_LEVEL_NP) {
            return null;
        }
        DataProtector protector = KeyManagerFactory.create(context, protectionLevel);

        // The factory may return a protector at a different level. That effective level decides
        // below whether a fourth field is appended.
        if (protector.getProtectionLevel() != protectionLevel) {
            protectionLevel = protector.getProtectionLevel();
        }
        SecureRandom ivRandom = new SecureRandom();
        ivRandom.nextBytes(iv);
        //for gcm
        ivRandom.nextBytes(aad);

        // A null dek means "create a new one": 32 random bytes. The first insert of a column uses
        // this path.
        if (dek == null) {
            dek = new byte[32];
            ivRandom.nextBytes(dek);
        }
        Map<String, Object> input = new HashMap<>();
        input.put("dek", dek);
        input.put("iv", iv);
        input.put("aad", aad);

        Map<String, Object> protect = protector.protect(context, input);

        // Stored format is base64(encDek):base64(iv):base64(aad). For example, "QUJD:REVG:R0hJ"
        // has three fields. decryptDataKey splits on ':', so the encoded fields must never contain
        // ':'.
        StringBuilder stringBuilder = new StringBuilder();
        String encryptedDek = Base64Utils.encode((byte[]) protect.get("encrypted_dek"));
        stringBuilder.append(encryptedDek)
                .append(":")
                .append(Base64Utils.encode(iv))
                .append(":")
                .append(Base64Utils.encode(aad));
        // Only AP and RP add a fourth field, the temporary EC public key that the protector
        // returns.
        if (protectionLevel == DataProtectionLevel.PROTECTION_LEVEL_AP
                || protectionLevel == DataProtectionLevel.PROTECTION_LEVEL_RP) {
            stringBuilder.append(":")
                    .append(Base64Utils.encode((byte[]) protect.get("temp_ec_pub_key")));
        }
        return stringBuilder.toString();
    }

    /**
     * Decrypt dek
     * @param context android.content.Context
     * @param encryptedDek the data encrypted key
     * @param protectionLevel protection level of the dek in keystore
     * @return dek
     * @throws CipherOperationException if encryption or decryption cannot be used
     * @throws JSONException if the key in the provided JSON is not available
     * @throws KeyOperationException if get or generate an internalKey has exception
     */
    public static byte[] decryptDataKey(Context context, String encryptedDek, DataProtectionLevel protectionLevel)
            throws CipherOperationException, JSONException, KeyOperationException {
        // Anything other than 3 or 4 fields is rejected with null rather than an exception.
        // Callers must check for null.
        String[] elements = encryptedDek.split(":");
        if (elements.length != 3 && elements.length != 4) {
            Log.e(TAG, "Session encryptedDataKey in database not match the necessary format");
            return null;
        }

        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a PIN, pattern or password, only CP-level keys can be unwrapped. Every other
        // level throws.
        if (!keyguardManager.isDeviceSecure()
                && protectionLevel != DataProtectionLevel.PROTECTION_LEVEL_CP) {
            Log.d(TAG, "PIN, pattern or password have not set. Not support to decrypt "
                    + protectionLevel + " level data");
            throw new CipherOperationException("PIN, pattern or password have not set. Not support to decrypt "
                    + protectionLevel + " level data");
        }
        DataProtector protector = KeyManagerFactory.create(context, protectionLevel);

        byte[] encryptedDekByte = Base64Utils.decode(elements[0]);
        byte[] iv = Base64Utils.decode(elements[1]);
        byte[] aad = Base64Utils.decode(elements[2]);

        Map<String, Object> input = new HashMap<>();
        input.put("encrypted_dek", encryptedDekByte);
        input.put("iv", iv);
        input.put("aad", aad);
        // A fourth field exists only for keys written at AP or RP level.
        if (elements.length == 4) {
            byte[] tempPublicKey = Base64Utils.decode(elements[3]);
            input.put("temp_ec_pub_key", tempPublicKey);
        }

        Map<String, Object> unprotect = protector.unprotect(context, input);
        return (byte[]) unprotect.get("dek");
    }

    /**
     * Column names here must match the strings read in loadProtectTable and written in
     * setOrUpdateColumnSecLevel. preciseQuery holds SQLite's 1 or 0.
     */
    private void createProtectTable() {
        getOpenDatabase().execSQL("create table " + TABLE_NAME + "("
                + "_id integer Primary Key autoincrement, "
                + "tableName varchar(32), "
                + "columnName varchar(32), "
                + "dataSecurityLevel varchar(16), "
                + "dataProtectionLevel varchar(16), "
                + "encryptedDataKey text, "
                + "aad text, "
                + "preciseQuery boolean"
                + ")");
    }

    /**
     * Some operations on the db may cause the db to be closed. Need to make sure the required operation is done before closing the db.
     * @return SQLiteDatabase
     */
    private SQLiteDatabase getOpenDatabase() {
        // Some operations can leave the handle closed. Reopening through the helper keeps later
        // calls working.
        if (!database.isOpen()) {
            database = sqliteHelper.getWritableDatabase();
        }
        return database;
    }

    private void loadProtectTable() {
        // Every protect row is loaded into the cache, and later rows with the same table and
        // column overwrite earlier ones.
        Cursor cursor = getOpenDatabase().query(TABLE_NAME,  null, null, null, null, null, null);
        LogUtils.d(TAG, "encrypt column length = " + cursor.getCount());
        while (cursor.moveToNext()) {
            int tableIndex = cursor.getColumnIndex("tableName");
            // A row is skipped whenever one of the expected columns is missing from the cursor.
            if (tableIndex == -1) {
                continue;
            }
            String tableName = cursor.getString(tableIndex);

            int colIndex = cursor.getColumnIndex("columnName");
            if (colIndex == -1) {
                continue;
            }
            String columnName = cursor.getString(colIndex);

            int dataSecLevelIndex = cursor.getColumnIndex("dataSecurityLevel");
            if (dataSecLevelIndex == -1) {
                continue;
            }
            DataSecurityLevel dataSecurityLevel = DataSecurityLevel
                    .fromLevel(cursor.getString(dataSecLevelIndex));

            int dataProLevelIndex = cursor.getColumnIndex("dataProtectionLevel");
            if (dataProLevelIndex == -1) {
                continue;
            }
            DataProtectionLevel dataProtectionLevel = DataProtectionLevel
                    .fromLevel(cursor.getString(dataProLevelIndex));

            int encryptedDataKeyColIndex = cursor.getColumnIndex("encryptedDataKey");
            if (encryptedDataKeyColIndex == -1) {
                continue;
            }
            String encryptedDataKey = cursor.getString(encryptedDataKeyColIndex);

            int aadColIndex = cursor.getColumnIndex("aad");
            if (aadColIndex == -1) {
                continue;
            }
            String aad = cursor.getString(aadColIndex);

            int preciseQueryIndex = cursor.getColumnIndex("preciseQuery");
            if (preciseQueryIndex == -1) {
                continue;
            }
            // A boolean put through ContentValues is stored as 1 or 0, so "1" means true. A NULL
            // cell would make getString return null and this call throw. Every row written by this
            // class sets the value.
            boolean hasPreciseQuery = cursor.getString(preciseQueryIndex).equals("1");

            // The stored AAD text is Base64 and is decoded to bytes for the config.
            ColumnProtectionConfig columnProtectionConfig = new ColumnProtectionConfig(tableName, columnName,
                    dataProtectionLevel, dataSecurityLevel, encryptedDataKey, Base64Utils.decode(aad), hasPreciseQuery);
            String key = buildKey(tableName, columnName);
            columnCache.put(key, columnProtectionConfig);
        }
        cursor.close();
    }

    /**
     * build key used in Map<String, ColumnProtectionConfig>
     * @param tableName The table name which belong to
     * @param columnName The column name which belongs to
     * @return the key build on '__'
     */
    public static String buildKey(final String tableName, final String columnName) {
        // Example: buildKey("user", "phone") returns "user__phone".
        return tableName + "__" + columnName;
    }

    private boolean tableExists() {
        boolean exist = false;
        Cursor cursor = null;

        try {
            // Looks the name up in sqlite_master. Any exception is logged and treated as "table
            // absent".
            cursor = getOpenDatabase().rawQuery("select * from sqlite_master where name = ?", new String[]{TABLE_NAME});
            if (cursor != null && cursor.moveToFirst()) {
                exist = true;
            }
        } catch (Exception ignored) {
            Log.e(TAG, TABLE_NAME + " not exists in database.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * According to the given attribute value, search in the _sdp_protect_table_ and update the information in memory
     * @param tableName table name
     * @param columnName column name
     * @param dataSecurityLevel data security level label
     * @param dataProtectionLevel data protection level label
     * @return whether the operation succeeded
     */
    public boolean setOrUpdateColumnSecLevel(String tableName, String columnName,
                                             DataSecurityLevel dataSecurityLevel,
                                             DataProtectionLevel dataProtectionLevel, boolean hasPreciseQuery) {
        try {
            // The level pair is validated before the database is touched. An invalid pair changes
            // nothing.
            SecurityLevelValidator.validate(dataSecurityLevel, dataProtectionLevel);
        } catch (CipherOperationException e) {
            LogUtils.e(TAG, "Failed to set or update sec level because of data security level not match protection level."
                    + " Error message: " + e.getMessage());
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("tableName", tableName);
        contentValues.put("columnName", columnName);
        contentValues.put("dataSecurityLevel", dataSecurityLevel.getLevel());
        contentValues.put("dataProtectionLevel", dataProtectionLevel.getLevel());
        contentValues.put("preciseQuery", hasPreciseQuery);

        // The same class-wide lock as table creation. It makes the select-then-insert step atomic
        // across all wrappers, so one table and column pair gets a single row.
        synchronized (SdpSQLiteOpenHelperWrapper.class) {
            String[] columns = new String[]{"tableName",
                    "columnName",
                    "dataSecurityLevel",
                    "dataProtectionLevel",
                    "encryptedDataKey",
                    "aad",
                    "preciseQuery"
            };
            String selection = "tableName=? and columnName=?";
            String[] selectionArgs = new String[]{tableName, columnName};

            Cursor cursor = getOpenDatabase().query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            // First setting for this column: a new data key is created and wrapped at the
            // requested level.
            if (cursor.getCount() == 0) {
                String encryptedDataKey;
                try {
                    // At NP level this is null, and the row stores no key.
                    encryptedDataKey = encryptDataKey(context, dataProtectionLevel, null);
                    contentValues.put("encryptedDataKey", encryptedDataKey);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Failed to set or update column sec label. Error message: " + e.getMessage());
                    cursor.close();
                    return false;
                }
                // The column's own 16-byte AAD. It is separate from the AAD inside the wrapped-key
                // string and is kept unchanged on later updates.
                byte[] aad = new byte[16];
                new SecureRandom().nextBytes(aad);
                contentValues.put("aad", Base64Utils.encode(aad));

                // insert returns -1 on failure. That case falls through to the final close and
                // returns false.
                long rowId = getOpenDatabase().insert(TABLE_NAME, null, contentValues);
                if (rowId != -1) {
                    ColumnProtectionConfig columnProtectionConfig = new ColumnProtectionConfig(tableName, columnName,
                            dataProtectionLevel, dataSecurityLevel, encryptedDataKey, aad, hasPreciseQuery);
                    String key = buildKey(tableName, columnName);
                    columnCache.put(key, columnProtectionConfig);
                    cursor.close();
                    return true;
                }
            } else {
                // Only the first matching row is read.
                cursor.moveToFirst();
                String encryptedDataKey;
                int encryptedDataKeyIndex = cursor.getColumnIndex("encryptedDataKey");
                if (encryptedDataKeyIndex == -1) {
                    cursor.close();
                    return false;
                }
                encryptedDataKey = cursor.getString(encryptedDataKeyIndex);

                int oldProLevelIndex = cursor.getColumnIndex("dataProtectionLevel");
                if (oldProLevelIndex == -1) {
                    cursor.close();
                    return false;
                }
                DataProtectionLevel oldProtectionLevel = DataProtectionLevel
                        .fromLevel(cursor.getString(oldProLevelIndex));
                // Raising a column from NP is allowed. Lowering any protected column to NP is
                // refused.
                if (oldProtectionLevel != DataProtectionLevel.PROTECTION_LEVEL_NP
                        && dataProtectionLevel == DataProtectionLevel.PROTECTION_LEVEL_NP) {
                    LogUtils.e(TAG, "Can not downgrade protection level to NP");
                    cursor.close();
                    return false;
                }

                int aadColIndex = cursor.getColumnIndex("aad");
                if (aadColIndex == -1) {
                    cursor.close();
                    return false;
                }
                String aad = cursor.getString(aadColIndex);

                // On a level change the existing data key is unwrapped and rewrapped. Data already
                // encrypted under it stays readable.
                if (oldProtectionLevel != dataProtectionLevel) {
                    byte[] dek;
                    if (encryptedDataKey != null) {
                        try {
                            dek = decryptDataKey(context, encryptedDataKey, oldProtectionLevel);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "Failed to decrypt dek. Error message: " + e.getMessage());
                            cursor.close();
                            return false;
                        }
                    } else {
                        // A column that was NP has no stored key, so a new random 32-byte key is
                        // created for it.
                        dek = new byte[32];
                        new SecureRandom().nextBytes(dek);
                    }

                    try {
                        // decryptDataKey returns null for a malformed stored string. That case is
                        // treated as failure.
                        if (dek == null) {
                            cursor.close();
                            return false;
                        }
                        encryptedDataKey = encryptDataKey(context, dataProtectionLevel, dek);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Failed to encrypt dek. Error message: " + e.getMessage());
                        cursor.close();
                        return false;
                    }
                }

                // When the level is unchanged, the stored wrapped key is written back as it is.
                contentValues.put("encryptedDataKey", encryptedDataKey);
                int affectedRows = getOpenDatabase().update(TABLE_NAME, contentValues,
                        selection, selectionArgs);
                if (affectedRows > 0) {
                    String key = buildKey(tableName, columnName);
                    // The cache entry is replaced only after the row update reports at least one
                    // changed row.
                    columnCache.remove(key);
                    ColumnProtectionConfig columnProtectionConfig = new ColumnProtectionConfig(tableName, columnName,
                            dataProtectionLevel, dataSecurityLevel, encryptedDataKey, Base64Utils.decode(aad), hasPreciseQuery);
                    columnCache.put(key, columnProtectionConfig);
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            return false;
        }
    }

    /**
     * Close the underlying database
     */
    public synchronized void close() {
        // This synchronizes on the instance, not on the class-wide lock used for table and row
        // setup.
        if (database.isOpen()) {
            database.close();
        }
        sqliteHelper.close();
    }

    /**
     * Return the name of the SQLite database being opened, as given to the constructor
     * @return the database name
     */
    public String getDatabaseName() {
        return sqliteHelper.getDatabaseName();
    }

    /**
     * Create a sdp readable database
     * @return a database object valid until {@link #close} is called
     */
    public SdpEncryptedSQLiteDataBase getReadableDatabase() {
        SQLiteDatabase sqLiteDatabase = sqliteHelper.getReadableDatabase();
        // Passes the live cache map, not a copy.
        return new SdpEncryptedSQLiteDataBase(context, sqLiteDatabase, columnCache);
    }

    /**
     * Create and/or open a sdp writable database.
     * @return a database object valid until {@link #close} is called
     */
    public SdpEncryptedSQLiteDataBase getWritableDatabase() {
        SQLiteDatabase sqLiteDatabase = sqliteHelper.getWritableDatabase();
        return new SdpEncryptedSQLiteDataBase(context, sqLiteDatabase, columnCache);
    }

    /**
     * Sets the maximum amount of time that we will keep a database connection open
     * and idle before closing it.
     * @param idleConnectionTimeoutMs the timeout
     */
    @Deprecated
    public void setIdleConnectionTimeout(long idleConnectionTimeoutMs) {
        sqliteHelper.setIdleConnectionTimeout(idleConnectionTimeoutMs);
    }

    /**
     * Configure Lookaside Memory Allocator
     * @param slotSize The desired size in bytes of each lookaside buffer slot.
     * @param slotCount The desired number of lookaside memory slots.
     */
    public void setLookasideConfig(int slotSize, int slotCount) {
        sqliteHelper.setLookasideConfig(slotSize, slotCount);
    }

    /**
     * Configure OpenParams.
     * @param openParams open Params
     */
    public void setOpenParams(SQLiteDatabase.OpenParams openParams) {
        sqliteHelper.setOpenParams(openParams);
    }

    /**
     * Open the underlying database with SqliteDatabase.WAL write-ahead-logging enabled,
     * instead of the default database journaling mode.
     * @param enabled Get a database under WAL mode if you 'enabled', other get under TRUNCATE mode.
     */
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        sqliteHelper.setWriteAheadLoggingEnabled(enabled);
    }
}
