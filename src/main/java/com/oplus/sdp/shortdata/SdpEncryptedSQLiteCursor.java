/*
 * Wraps a Cursor from a query on one table and decrypts protected columns on read. Navigation,
 * metadata and observer calls go straight to the wrapped cursor. Each typed getter first asks
 * isColumnEncrypted, which looks up the column's config under the key table + "__" + column name.
 * Protected columns go through getDecryptedValue, and all others are read directly.
 * getDecryptedValue handles two stored forms: an envelope string parsed by SdpEncryptedData, and a
 * Base64 AES-SIV ciphertext decrypted with the column's own data key. A failure or type mismatch
 * becomes null for object getters and 0 for numeric getters.
 */
package com.oplus.sdp.shortdata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.sdp.crypto.AesSiv;
import com.oplus.sdp.crypto3.Base64Utils;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The ShortData Cursor.
 *
 */
public class SdpEncryptedSQLiteCursor implements Cursor {

    private static final String TAG = "SdpEncryptedSQLiteCursor";

    /**
     * The wrapped cursor owns the rows and the position, and close closes it.
     */
    private final Cursor cursor;
    private final Context context;
    /**
     * Prefix for config keys. It must name the table the query read; otherwise no column config
     * matches, and every value is returned exactly as stored.
     */
    private final String tableName;
    /**
     * Maps table + "__" + column to that column's protection settings; the database wrapper builds
     * it and passes it in.
     */
    private final Map<String, ColumnProtectionConfig> columnConfigs;

    private String withTablePrefix(String columnName) {
        return tableName + "__" + columnName;
    }

    /**
     * A column counts as encrypted only when it has a config and that config's level is not
     * PROTECTION_LEVEL_NP. The lookup uses the name the result set reports, so a column selected
     * under an alias finds no config and is returned as stored.
     */
    private boolean isColumnEncrypted(int columnIndex) {
        String columnName = getColumnName(columnIndex);
        columnName = withTablePrefix(columnName);
        ColumnProtectionConfig config = columnConfigs.get(columnName);
        return config != null && config.getProtectionLevel() != DataProtectionLevel.PROTECTION_LEVEL_NP;
    }

    /**
     * Reads the cell as text, because both encrypted forms are stored as strings, and then picks
     * the decryption path by looking at the content. SQL NULL stays null.
     */
    private Object getDecryptedValue(int columnIndex, EncryptedDataType type) throws Exception {
        String encryptedData = cursor.getString(columnIndex);
        if (encryptedData == null) {
            return null;
        }
        // Envelope form: a string that contains both "encrypted_data" and "protect_type" is parsed
        // by SdpEncryptedData into a typed object. convertValue then shapes that object into the
        // type the getter asked for.
        if (encryptedData.contains("encrypted_data") && encryptedData.contains("protect_type")) {
            SdpEncryptedData sdpEncryptedData = SdpEncryptedData.fromEncryptionData(context, encryptedData);
            Object object = sdpEncryptedData.getObject();
            return convertValue(object, type);
        } else {
            // Column-key form: unwrap the column's data key for its protection level,
            // Base64-decode the cell, and decrypt it with AES-SIV. Decryption binds the same
            // associated data the writer passed when encrypting.
            String columnName = getColumnName(columnIndex);
            columnName = withTablePrefix(columnName);
            ColumnProtectionConfig config = columnConfigs.get(columnName);
            if (config != null) {
                byte[] dek = SdpSQLiteOpenHelperWrapper.decryptDataKey(context, config.getEncryptedDataKey(),
                        config.getProtectionLevel());
                if (dek != null) {
                    AesSiv cipher = new AesSiv(dek);
                    byte[] encryptedBytes = Base64Utils.decode(encryptedData);
                    try {
                        byte[] decryptedContent = cipher.decrypt(encryptedBytes,
                                new byte[][]{config.getAssociatedData()});
                        return convertBytes(decryptedContent, type);
                    } catch (Exception e) {
                        return getRawValue(columnIndex, type);
                    }
                } else {
                    // A key that can't be unwrapped is thrown rather than returned, so the calling
                    // getter logs it and returns its default.
                    throw new CipherOperationException("Failed to decrypt data key!");
                }
            }
            return null;
        }
    }

    /**
     * Converts an envelope object through its text form, so Integer 42 read as LONG becomes Long
     * 42. A Boolean read as INT gives 1 or 0, the same values the column-key writer stores. Text
     * that can't be parsed, such as "70000" read as SHORT, throws here and becomes null, which the
     * getter turns into 0.
     */
    private Object convertValue(Object object, EncryptedDataType type) {
        if (object == null) return null;
        try {
            switch (type) {
                case STRING:
                    return object.toString();
                case SHORT:
                    return Short.valueOf(object.toString());
                case INT:
                    if (object instanceof Boolean) {
                        return (Boolean) object ? 1 : 0; // convert persisted boolean values to numeric
                    }
                    return Integer.valueOf(object.toString());
                case LONG:
                    return Long.valueOf(object.toString());
                case FLOAT:
                    return Float.valueOf(object.toString());
                case DOUBLE:
                    return Double.valueOf(object.toString());
                case BYTE_ARRAY:
                    // A byte[] passes through unchanged; anything else becomes the UTF-8 bytes of
                    // its text, so the String "ab" gives two bytes, 0x61 and 0x62.
                    if (object instanceof byte[]) {
                        return object;
                    } else {
                        return object.toString().getBytes(StandardCharsets.UTF_8);
                    }
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypted column-key bytes are UTF-8 text for every type except BYTE_ARRAY, so numbers are
     * parsed back from strings: the bytes of "3.5" read as DOUBLE give 3.5. A parse failure
     * returns null.
     */
    private Object convertBytes(byte[] bytes, EncryptedDataType type) {
        try {
            return switch (type) {
                case STRING -> new String(bytes, StandardCharsets.UTF_8);
                case SHORT -> Short.valueOf(new String(bytes, StandardCharsets.UTF_8));
                case INT -> Integer.valueOf(new String(bytes, StandardCharsets.UTF_8));
                case LONG -> Long.valueOf(new String(bytes, StandardCharsets.UTF_8));
                case FLOAT -> Float.valueOf(new String(bytes, StandardCharsets.UTF_8));
                case DOUBLE -> Double.valueOf(new String(bytes, StandardCharsets.UTF_8));
                case BYTE_ARRAY -> bytes;
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Constructor.
     */
    public SdpEncryptedSQLiteCursor(Context context, Cursor cursor,
                                    Map<String, ColumnProtectionConfig> columnConfigs, String tableName) {
        this.context = context;
        this.cursor = cursor;
        this.columnConfigs = columnConfigs;
        this.tableName = tableName;
    }

    /**
     * Fallback used when decryption fails. It asks the wrapped cursor for the cell in the
     * requested type, so the wrapped cursor's own conversion rules apply.
     */
    private Object getRawValue(int columnIndex, EncryptedDataType type) {
        return switch (type) {
            case STRING -> cursor.getString(columnIndex);
            case SHORT -> cursor.getShort(columnIndex);
            case INT -> cursor.getInt(columnIndex);
            case LONG -> cursor.getLong(columnIndex);
            case FLOAT -> cursor.getFloat(columnIndex);
            case DOUBLE -> cursor.getDouble(columnIndex);
            case BYTE_ARRAY -> cursor.getBlob(columnIndex);
        };
    }

    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        throw new UnsupportedOperationException("Not support.");
    }

    @Deprecated
    @Override
    public void deactivate() {
        cursor.deactivate();
    }

    /**
     * Every typed getter follows this shape: decrypt or read directly, then return the value only
     * if it has the exact boxed type, otherwise a default. For blobs the default is null.
     */
    @Override
    public byte[] getBlob(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.BYTE_ARRAY);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to get blob from db. Error message: " + e.getMessage());
                return null;
            }
        } else {
            value = cursor.getBlob(columnIndex);
        }
        // A null from convertBytes or convertValue fails this check, so the getter returns null.
        if (!(value instanceof byte[])) {
            return null;
        }
        return (byte[]) value;
    }

    @Override
    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return cursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return cursor.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return cursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public double getDouble(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.DOUBLE);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to get double from db. Error message: " + e.getMessage());
                return 0;
            }
        } else {
            value = cursor.getDouble(columnIndex);
        }
        // A null from decryption or a failed parse fails the instanceof check. A missing or
        // unreadable value therefore reads as 0, just like a stored 0.
        if (!(value instanceof Double)) {
            return 0;
        }
        return (double) value;
    }

    @Override
    public Bundle getExtras() {
        return cursor.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.FLOAT);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to get float from db. Error message: " + e.getMessage());
                return 0;
            }
        } else {
            value = cursor.getFloat(columnIndex);
        }
        // As with getDouble, a null or mismatched value reads as 0.
        if (!(value instanceof Float)) {
            return 0;
        }
        return (float) value;
    }

    @Override
    public int getInt(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.INT);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to get int from db. Error message: " + e.getMessage());
                return 0;
            }
        } else {
            value = cursor.getInt(columnIndex);
        }
        // For example, an envelope holding Boolean true reaches this check as Integer 1 and is
        // returned as 1.
        if (!(value instanceof Integer)) {
            return 0;
        }
        return (int) value;
    }

    @Override
    public long getLong(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.LONG);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to get long from db. Error message: " + e.getMessage());
                return 0;
            }
        } else {
            value = cursor.getLong(columnIndex);
        }
        // As with getDouble, a null or mismatched value reads as 0.
        if (!(value instanceof Long)) {
            return 0;
        }
        return (long) value;
    }

    @Override
    public Uri getNotificationUri() {
        return cursor.getNotificationUri();
    }

    @Override
    public List<Uri> getNotificationUris() {
        return cursor.getNotificationUris();
    }

    @Override
    public int getPosition() {
        return cursor.getPosition();
    }

    @Override
    public short getShort(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.SHORT);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to get short from db. Error message: " + e.getMessage());
                return 0;
            }
        } else {
            value = cursor.getShort(columnIndex);
        }
        // Out-of-range text, such as "70000", has already become null and reads as 0 here.
        if (!(value instanceof Short)) {
            return 0;
        }
        return (short) value;
    }

    @Override
    public String getString(int columnIndex) {
        Object value;
        if (isColumnEncrypted(columnIndex)) {
            try {
                value = getDecryptedValue(columnIndex, EncryptedDataType.STRING);
            } catch (Exception e) {
                LogUtils.e(TAG, "Failed to decrypt string from db. Error message: " + e.getMessage());
                return null;
            }
        } else {
            value = cursor.getString(columnIndex);
        }
        // null covers both SQL NULL and a decrypted value that converted to nothing. Any non-null
        // value that is not a String is turned into text with String.valueOf.
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            return String.valueOf(value);
        }
        return (String) value;
    }

    /**
     * Reports the stored type. For an encrypted column that is the type of the ciphertext text,
     * not the type of the decrypted value.
     */
    @Override
    public int getType(int columnIndex) {
        return cursor.getType(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return cursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return cursor.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return cursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return cursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return cursor.isLast();
    }

    /**
     * Checks the stored cell. A non-null ciphertext is reported as non-null here even if
     * decrypting it later yields null.
     */
    @Override
    public boolean isNull(int columnIndex) {
        return cursor.isNull(columnIndex);
    }

    @Override
    public boolean move(int offset) {
        return cursor.move(offset);
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return cursor.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public boolean moveToPosition(int position) {
        return cursor.moveToPosition(position);
    }

    @Override
    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        cursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        cursor.registerDataSetObserver(observer);
    }

    @Override
    @Deprecated
    public boolean requery() {
        return cursor.requery();
    }

    @Override
    public Bundle respond(Bundle extras) {
        return cursor.respond(extras);
    }

    @Override
    public void setExtras(Bundle extras) {
        cursor.setExtras(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        cursor.setNotificationUri(cr, uri);
    }

    @Override
    public void setNotificationUris(ContentResolver cr, List<Uri> uris) {
        setNotificationUri(cr, uris.get(0));
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        cursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        cursor.unregisterDataSetObserver(observer);
    }

}
