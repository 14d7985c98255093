/*
 * Maps integer type codes to typed reads from an Android Cursor and typed writes into
 * ContentValues. getValue and putValue share codes 0 string, 2 boolean, 3 byte, 4 short, 5 int, 6
 * long, 7 float, 8 double and 9 blob, and getValue also reads code 1 as a string. Booleans are
 * written as 1 or 0 and read back as true for any nonzero number. putAnyValue ignores codes and
 * picks the ContentValues overload from the value's runtime class.
 */
package com.oplus.oss.enginecore.storageengine.utils;

import android.content.ContentValues;
import android.database.Cursor;

import com.oplus.oss.common.exception.UnsupportedTypeException;
import com.oplus.oss.common.utils.DmpLog;

/**
 * 数据游标操作方法
 */
public class CursorValues {

    /**
     * 获取指定类型的游标值
     *
     * @param type   字段类型，不支持时返回null
     * @param cursor 结构化数据
     * @param column 游标字段编号
     * @return 游标值
     */
    public static Object getValue(int type, Cursor cursor, int column) {
        // Returns null without reading when the cursor is null, the column is outside 0 to
        // count-1, or the cell is SQL NULL. Because an unsupported type also returns null, callers
        // cannot tell these cases apart by the result.
        if (cursor == null || column < 0 || column >= cursor.getColumnCount() || cursor.isNull(column)) {
            return null;
        }
        switch (type) {
            case 0:
            case 1:
                return cursor.getString(column);
            case 5:
                return cursor.getInt(column);
            case 6:
                return cursor.getLong(column);
            case 7:
                return cursor.getFloat(column);
            case 8:
                return cursor.getDouble(column);
            case 3:
                // Read as a short and then narrowed, so values outside -128..127 keep only their
                // low eight bits; for example, 300 becomes 44.
                return (byte) cursor.getShort(column);
            case 4:
                return cursor.getShort(column);
            case 9:
                return cursor.getBlob(column);
            case 2:
                return cursor.getShort(column) != 0;
            default:
                DmpLog.error("DatabaseUtils", "getValue with unsupported type:" + type);
                return null;
        }
    }

    /**
     * 将类型转换后设置到内容中
     *
     * @param type  边界透传，类型不正确抛出异常
     * @param data  数据暂存行
     * @param field 操作字段
     * @param value 当前行数据
     */
    public static void putValue(int type, ContentValues data, String field, Object value) {
        // A null field or value stores nothing and returns silently, leaving any existing entry
        // for that key as it was.
        if (field == null || value == null) {
            return;
        }
        try {
            switch (type) {
                // Code 1 has no case here, unlike in getValue, so it reaches the default branch
                // and throws.
                case 0:
                    // Each cast needs the exact boxed class: an Integer passed with code 6 fails
                    // with ClassCastException instead of being converted.
                    data.put(field, (String) value);
                    break;
                case 5:
                    data.put(field, (Integer) value);
                    break;
                case 6:
                    data.put(field, (Long) value);
                    break;
                case 7:
                    data.put(field, (Float) value);
                    break;
                case 8:
                    data.put(field, (Double) value);
                    break;
                case 3:
                    data.put(field, (Byte) value);
                    break;
                case 4:
                    data.put(field, (Short) value);
                    break;
                case 9:
                    data.put(field, (byte[]) value);
                    break;
                case 2:
                    data.put(field, (Boolean) value ? 1 : 0);
                    break;
                default:
                    throw new UnsupportedTypeException("Unsupported field type:" + type, 9013);
            }
        } catch (Exception ignore) {
            // Any exception from the switch, such as a cast mismatch or an unsupported code, is
            // logged with the sanitized value and then rethrown unchanged to the caller.
            DmpLog.error("DatabaseUtils", "putValue, convert failed, field:" + field + ", value:" + DmpLog.sanitize(value));
            throw ignore;
        }
    }

    /**
     * 将值放入内容中
     *
     * @param data  数据对象
     * @param field 字段名称
     * @param value 字段变量
     */
    public static boolean putAnyValue(ContentValues data, String field, Object value) {
        // Returns false only for a null field or an unhandled value class. A null value counts as
        // success even though nothing is stored.
        if (field == null) {
            DmpLog.error("DatabaseUtils", "putValue null key");
            return false;
        }
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            data.put(field, (String) value);
        } else if (value instanceof Long) {
            data.put(field, (Long) value);
        } else if (value instanceof Integer) {
            data.put(field, (Integer) value);
        } else if (value instanceof Short) {
            data.put(field, (Short) value);
        } else if (value instanceof Byte) {
            data.put(field, (Byte) value);
        } else if (value instanceof Float) {
            data.put(field, (Float) value);
        } else if (value instanceof Double) {
            data.put(field, (Double) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, which getValue with code 2 reads back as true or
            // false.
            data.put(field, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            data.put(field, (byte[]) value);
        } else {
            DmpLog.error("DatabaseUtils", "putValue unknown value:" + value + ", type:" + value.getClass());
            return false;
        }
        return true;
    }
}
