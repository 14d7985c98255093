/*
 * Wraps an SQLiteDatabase so that protected columns are encrypted on the way in and are read back
 * through SdpEncryptedSQLiteCursor. Inserts and updates send their ContentValues through
 * encryptValues. Per column config, encryptValues uses either a column data key with AES-SIV
 * (encryptValue) or an SdpEncryptedData envelope (encryptData). Queries, updates and deletes also
 * rewrite their where arguments with encryptWhereArgs, so equality matches on column-key columns
 * compare ciphertext with ciphertext. Transactions, close and the remaining calls pass straight to
 * the wrapped database, and the same column config map is handed to every cursor it returns.
 */
package com.oplus.sdp.shortdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;

import com.oplus.sdp.crypto.AesSiv;
import com.oplus.sdp.crypto3.Base64Utils;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.exception.KeyOperationException;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.DataSecurityLevel;
import com.oplus.sdp.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class SdpEncryptedSQLiteDataBase {

    private static final String TAG = "SdpEncryptedSQLiteDataBase";

    private final Context context;
    /**
     * The wrapped database. Every read and write reaches it only after values and arguments have
     * been rewritten.
     */
    private SQLiteDatabase database;
    /**
     * Config per column, keyed by SdpSQLiteOpenHelperWrapper.buildKey(table, column). The same map
     * goes to every cursor, so reads decrypt with the settings used for writes.
     */
    private final Map<String, ColumnProtectionConfig> columnConfigs;

    /**
     * Column-key encryption turns the value into UTF-8 bytes, encrypts them with AES-SIV under the
     * column's associated data, and encodes the result as Base64. Numbers use toString, so Integer
     * 42 becomes "42"; booleans become "1"/"0" so the cursor can read them with getInt. Returns
     * null for null or unsupported types and when the key can't be unwrapped. For a non-null
     * value, encryptValues then fails the write instead of storing null.
     */
    private String encryptValue(Object value, DataProtectionLevel level,
                                ColumnProtectionConfig config) throws CipherOperationException, JSONException, KeyOperationException {
        byte[] valueBytes;
        if (value instanceof String) {
            valueBytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Byte) {
            valueBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Short) {
            valueBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Integer) {
            valueBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Long) {
            valueBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Float) {
            valueBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Double) {
            valueBytes = value.toString().getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof Boolean) {
            String boolStr = (boolean) value ? "1" : "0";
            valueBytes = boolStr.getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof byte[]){
            valueBytes = (byte[]) value;
        } else {
            return null;
        }
        // The stored data key is wrapped. decryptDataKey unwraps it for the column's protection
        // level on every call, and the cursor unwraps it the same way when reading.
        String dek = config.getEncryptedDataKey();
        byte[] aad = config.getAssociatedData();
        byte[] result = SdpSQLiteOpenHelperWrapper.decryptDataKey(context, dek, level);
        if (result == null) {
            LogUtils.e(TAG, "Failed to decrypt dek");
            return null;
        }
        AesSiv cipher = new AesSiv(result);
        try {
            // encryptWhereArgs compares this output with stored cells by equality. A match
            // therefore needs the same value, key and associated data to produce the same Base64
            // text.
            byte[] encryptedBytes = cipher.encrypt(valueBytes, new byte[][]{aad});
            return Base64Utils.encode(encryptedBytes);
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to encrypt value. Error message: " + e.getMessage());
            return null;
        }
    }

    public SdpEncryptedSQLiteCursor query(boolean distinct, String table, String[] columns,
                                          String selection, String[] selectionArgs, String groupBy,
                                          String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        return queryWithFactory(null, distinct, table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
    }

    /**
     * Every query overload ends here. Where args are rewritten, the real query runs, and its
     * cursor is wrapped for decryption.
     */
    public SdpEncryptedSQLiteCursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory,
                                                     boolean distinct, String table, String[] columns, String selection,
                                                     String[] selectionArgs, String groupBy, String having,
                                                     String orderBy, String limit, CancellationSignal cancellationSignal) {
        try {
            // Where args for column-key columns are replaced by ciphertext before SQLite sees
            // them. If encryption throws, the assignment is skipped and the query runs with the
            // plaintext args.
            selectionArgs = encryptWhereArgs(table, selection, selectionArgs);
        } catch (Exception e) {
            LogUtils.d(TAG, "Failed to encrypt where args in query. Error message: " + e.getMessage());
        }
        Cursor cursor = database.queryWithFactory(cursorFactory, distinct, table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        // The cursor is given the queried table name so it can build config keys. Columns from any
        // other table in the result find no config and are returned as stored.
        return new SdpEncryptedSQLiteCursor(context, cursor, columnConfigs, table);
    }

    public SdpEncryptedSQLiteCursor query(boolean distinct, String table, String[] columns,
                                          String selection, String[] selectionArgs, String groupBy,
                                          String having, String orderBy, String limit) {
        return queryWithFactory(null, distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit, null);
    }

    public SdpEncryptedSQLiteCursor query(String table, String[] columns, String selection,
                                          String[] selectionArgs, String groupBy, String having,
                                          String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public SdpEncryptedSQLiteCursor query(String table, String[] columns, String selection,
                                          String[] selectionArgs, String groupBy, String having,
                                          String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public SdpEncryptedSQLiteCursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory,
                                                     boolean distinct, String table, String[] columns,
                                                     String selection, String[] selectionArgs, String groupBy,
                                                     String having, String orderBy, String limit) {
        return queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit, null);
    }

    /**
     * Envelope path: SdpEncryptedData holds the typed value together with its security and
     * protection levels and produces a string. On read, the cursor expects that string to contain
     * "encrypted_data" and "protect_type". Unlike encryptValue, this path keeps the value's own
     * type. It returns null for unsupported types and when encryption fails.
     */
    private String encryptData(Object value, DataSecurityLevel securityLevel,
                               DataProtectionLevel protectLevel) throws CipherOperationException, JSONException, KeyOperationException {
        SdpEncryptedData data = new SdpEncryptedData(context, securityLevel, protectLevel);
        if (value instanceof String) {
            data.setString((String) value);
        } else if (value instanceof Byte) {
            data.setByte((Byte) value);
        } else if (value instanceof Short) {
            data.setShort((Short) value);
        } else if (value instanceof Integer) {
            data.setInt((Integer) value);
        } else if (value instanceof Long) {
            data.setLong((Long) value);
        } else if (value instanceof Float) {
            data.setFloat((Float) value);
        } else if (value instanceof Double) {
            data.setDouble((Double) value);
        } else if (value instanceof Boolean) {
            data.setBoolean((Boolean) value);
        } else if (value instanceof byte[]) {
            data.setByteArray((byte[]) value);
        } else {
            return null;
        }

        try {
            return data.getEncryptedData();
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to encrypt data. Error message: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a copy in which each protected column's value is replaced by its ciphertext string;
     * the input is left unmodified. Columns with no config, or with level PROTECTION_LEVEL_NP,
     * keep their value. For example, {name="abc", age=30} with only name protected gives
     * {name=<ciphertext>, age=30}.
     */
    private ContentValues encryptValues(String tableName, ContentValues values) throws CipherOperationException, JSONException, KeyOperationException {
        ContentValues newValues = new ContentValues(values);
        for (String key : values.keySet()) {
            String storageKey = SdpSQLiteOpenHelperWrapper.buildKey(tableName, key);
            if (columnConfigs.containsKey(storageKey)) {
                ColumnProtectionConfig config = columnConfigs.get(storageKey);
                // containsKey can be true for a key mapped to null; such a column is skipped
                // rather than failing the write.
                if (config == null) {
                    continue;
                }
                DataSecurityLevel columnDataSecurityLevel = config.getSecurityLevel();
                DataProtectionLevel columnProtectionLevel = config.getProtectionLevel();

                if (columnProtectionLevel == DataProtectionLevel.PROTECTION_LEVEL_NP) {
                    continue;
                }

                String encryptedValue;
                // Column-key columns use the column's own AES-SIV key; all other protected columns
                // use the envelope with the column's security and protection levels.
                if (config.usesColumnKey()) {
                    encryptedValue = encryptValue(values.get(key), columnProtectionLevel, config);
                } else {
                    encryptedValue = encryptData(values.get(key), columnDataSecurityLevel, columnProtectionLevel);
                }

                // A null encryption result of a non-null value fails the whole write.
                if (encryptedValue == null && values.get(key) != null) {
                    throw new IllegalStateException("Failed to encrypt column " + key);
                }
                // Removing and then putting replaces the entry. A null input stays null, because
                // the check above only fails for non-null values.
                newValues.remove(key);
                newValues.put(key, encryptedValue);
            }
        }

        return newValues;
    }

    // Expects a whereClause of the form "column=?" conditions joined by "and"
    private String[] encryptWhereArgs(String tableName, String whereClause, String[] whereArgs) throws CipherOperationException, JSONException, KeyOperationException {
        // With no clause or no args there is nothing to map, so the args are returned unchanged,
        // possibly as null.
        if (whereArgs == null || whereClause == null) {
            return whereArgs;
        }

        int length = whereArgs.length;
        String[] encryptedWhereArgs = new String[length];
        // Spaces are removed and a lowercase copy is kept so that "AND", "and" or "And" all split
        // conditions. Indexes in the two strings line up because only letter case differs.
        whereClause = whereClause.replace(" ", "");
        String lowerClause = whereClause.toLowerCase(Locale.ROOT);
        int index1 = 0;
        // Arg i is matched to the column named just before the i-th "=". Example: "name = ? AND
        // age = ?" becomes "name=?ANDage=?". For i=0, substring(0,4) is "name" and index1 moves to
        // 6+3=9. For i=1, substring(9,12) is "age".
        for (int i = 0; i < length; i++) {
            int index2 = whereClause.indexOf("=", index1);
            String columnName = whereClause.substring(index1, index2);
            String storageKey = SdpSQLiteOpenHelperWrapper.buildKey(tableName, columnName);
            ColumnProtectionConfig config = columnConfigs.get(storageKey);
            if (config == null || config.getProtectionLevel() == DataProtectionLevel.PROTECTION_LEVEL_NP) {
                encryptedWhereArgs[i] = whereArgs[i];
            } else {
                DataProtectionLevel protectLevel = config.getProtectionLevel();
                // Only column-key columns are encrypted here; envelope columns and unprotected
                // columns keep their plaintext arg.
                if (config.usesColumnKey()) {
                    encryptedWhereArgs[i] = encryptValue(whereArgs[i], protectLevel, config);
                } else {
                    encryptedWhereArgs[i] = whereArgs[i];
                }
            }
            // Advances past the next "and" after the "=", in any letter case.
            index1 = lowerClause.indexOf("and", index2) + 3;
        }

        return encryptedWhereArgs;
    }

    /**
     * The config map is kept by reference, so later changes to it affect both writes and the
     * cursors this object returns.
     */
    public SdpEncryptedSQLiteDataBase(Context context, SQLiteDatabase database, Map<String, ColumnProtectionConfig> columnConfigs) {
        this.database = database;
        this.context = context;
        this.columnConfigs = columnConfigs;
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void beginTransactionNonExclusive() {
        database.beginTransactionNonExclusive();
    }

    public void beginTransactionWithListener(SQLiteTransactionListener listener) {
        database.beginTransactionWithListener(listener);
    }

    public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener listener) {
        database.beginTransactionWithListenerNonExclusive(listener);
    }

    public void close() {
        database.close();
    }

    /**
     * Where args are encrypted as in query. If that throws, the delete runs with the plaintext
     * args.
     */
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        try {
            whereArgs = encryptWhereArgs(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            LogUtils.d(TAG, "Failed to encrypt where args in delete. Error message: " + e.getMessage());
        }
        return database.delete(tableName, whereClause, whereArgs);
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Returns null when the column has no config; otherwise it returns the configured level,
     * including PROTECTION_LEVEL_NP.
     */
    public DataProtectionLevel getColumnDataProtectionLevel(String tableName, String columnName) {
        String storageKey = SdpSQLiteOpenHelperWrapper.buildKey(tableName, columnName);
        ColumnProtectionConfig config = columnConfigs.get(storageKey);
        if (config == null) {
            return null;
        }
        return config.getProtectionLevel();
    }

    public DataSecurityLevel getColumnDataSecurityLevel(String tableName, String columnName) {
        String storageKey = SdpSQLiteOpenHelperWrapper.buildKey(tableName, columnName);
        ColumnProtectionConfig config = columnConfigs.get(storageKey);
        if (config == null) {
            return null;
        }
        return config.getSecurityLevel();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public long insert(String tableName, String nullColumnHack, ContentValues initialValues) {
        try {
            // An SQLException from the database call becomes -1, the same value returned when
            // encryption fails.
            return insertWithOnConflict(tableName, nullColumnHack, initialValues, SQLiteDatabase.CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    public long insertOrThrow(String tableName, String nullColumnHack, ContentValues initialValues) throws SQLException {
        // Encryption failures still come back as -1 rather than as an exception, because
        // insertWithOnConflict catches them. Only errors from the database call propagate.
        return insertWithOnConflict(tableName, nullColumnHack, initialValues, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Values are encrypted first. Any failure, including a column whose value can't be encrypted,
     * returns -1 before the database is touched.
     */
    public long insertWithOnConflict(String tableName, String nullColumnHack, ContentValues initialValues,
                                     int conflictAlgorithm) {
        ContentValues newInitialValues;
        try {
            newInitialValues = encryptValues(tableName, initialValues);
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to insert values. Error message: " + e.getMessage());
            return -1;
        }
        return database.insertWithOnConflict(tableName, nullColumnHack, newInitialValues, conflictAlgorithm);
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Uses CONFLICT_IGNORE, so a row that would break a constraint is skipped instead of
        // aborting the statement.
        return updateWithOnConflict(table, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Values are encrypted first, so a failed encryption returns 0 without running the update.
     * Where args come next; a failure there is only logged and leaves the plaintext args in place.
     */
    public int updateWithOnConflict(String table, ContentValues values,
                                    String whereClause, String[] whereArgs, int conflictAlgorithm) {
        try {
            values = encryptValues(table, values);
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to update values. Error message: " + e.getMessage());
            return 0;
        }

        try {
            whereArgs = encryptWhereArgs(table, whereClause, whereArgs);
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to encrypt where args in update. Error message: " + e.getMessage());
        }

        return database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

}
