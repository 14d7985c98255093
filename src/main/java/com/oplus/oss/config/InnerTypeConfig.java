/*
 * Maps field type names from configuration to integer type ids, and ids to SQLite column types and
 * default values, and reads typed values out of a Cursor row. getTypeId turns a name into an id,
 * which getSQLiteType and getDefaultValue then take. getValue works from the type name directly,
 * so it covers only the names it switches on.
 */
package com.oplus.oss.config;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class InnerTypeConfig {

    public static final int INVALID_INDEX = -1;

    /**
     * Ids in TYPE_MAP_SET run from MIN_TYPE 0 to MAX_TYPE 16 with no gaps.
     */
    public static final int MAX_TYPE = 16;
    public static final int MIN_TYPE = 0;
    public static final String SQLITE_INTEGER_TYPE = "INTEGER";

    public static final int TYPE_BLOB = 9;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_BUNDLE = 10;
    public static final int TYPE_BYTE = 3;
    public static final int TYPE_CURSOR_POSITION = 16;
    public static final int TYPE_DOUBLE = 8;
    public static final int TYPE_FILE = 12;
    public static final int TYPE_FLOAT = 7;
    public static final int TYPE_INT = 5;
    public static final int TYPE_LONG = 6;
    public static final int TYPE_MAP = 11;
    public static final String TYPE_NAME_BLOB = "blob";
    public static final String TYPE_NAME_BOOLEAN = "boolean";
    public static final String TYPE_NAME_BUNDLE = "bundle";
    public static final String TYPE_NAME_BYTE = "byte";
    public static final String TYPE_NAME_CURSOR_POSITION = "cursor_position";
    public static final String TYPE_NAME_DOUBLE = "double";
    public static final String TYPE_NAME_FILE = "file";
    public static final String TYPE_NAME_FLOAT = "float";
    public static final String TYPE_NAME_INT = "int";
    public static final String TYPE_NAME_LONG = "long";
    public static final String TYPE_NAME_MAP = "map";
    public static final String TYPE_NAME_OPT_STRING = "optString";
    public static final String TYPE_NAME_PAYLOAD_PARSER = "payloadParser";
    public static final String TYPE_NAME_PROVIDER_FILE = "providerFile";
    public static final String TYPE_NAME_READER = "reader";
    public static final String TYPE_NAME_SHORT = "short";
    public static final String TYPE_NAME_STRING = "string";
    public static final int TYPE_OPT_STRING = 1;
    public static final int TYPE_PAYLOAD_PARSER = 15;
    public static final int TYPE_SHORT = 4;
    public static final int TYPE_STRING = 0;
    public static final int TYPE_PROVIDER_FILE = 13;
    public static final int TYPE_READER = 14;

    /**
     * Built in an instance initializer of an anonymous HashMap subclass. Every TYPE_NAME_ constant
     * is mapped to the TYPE_ constant of the same suffix.
     */
    public static final Map<String, Integer> TYPE_MAP_SET = new HashMap<String, Integer>() {
        {
            put(TYPE_NAME_STRING, TYPE_STRING);
            put(TYPE_NAME_OPT_STRING, TYPE_OPT_STRING);
            put(TYPE_NAME_BOOLEAN, TYPE_BOOLEAN);
            put(TYPE_NAME_BYTE, TYPE_BYTE);
            put(TYPE_NAME_SHORT, TYPE_SHORT);
            put(TYPE_NAME_INT, TYPE_INT);
            put(TYPE_NAME_LONG, TYPE_LONG);
            put(TYPE_NAME_FLOAT, TYPE_FLOAT);
            put(TYPE_NAME_DOUBLE, TYPE_DOUBLE);
            put(TYPE_NAME_BLOB, TYPE_BLOB);
            put(TYPE_NAME_BUNDLE, TYPE_BUNDLE);
            put(TYPE_NAME_MAP, TYPE_MAP);
            put(TYPE_NAME_FILE, TYPE_FILE);
            put(TYPE_NAME_PROVIDER_FILE, TYPE_PROVIDER_FILE);
            put(TYPE_NAME_READER, TYPE_READER);
            put(TYPE_NAME_PAYLOAD_PARSER, TYPE_PAYLOAD_PARSER);
            put(TYPE_NAME_CURSOR_POSITION, TYPE_CURSOR_POSITION);
        }
    };

    /**
     * Indexed by type id but only covers ids 0 to 9 (string through blob). Both string types are
     * TEXT, and boolean, byte, short, int and long are all INTEGER.
     */
    public static final String[] SQLITE_TYPES = {
            "TEXT", "TEXT", SQLITE_INTEGER_TYPE, SQLITE_INTEGER_TYPE,
            SQLITE_INTEGER_TYPE, SQLITE_INTEGER_TYPE, SQLITE_INTEGER_TYPE,
            "FLOAT", "DOUBLE", "BLOB"
    };

    /**
     * Boolean shares byte's default, a Byte 0 rather than a Boolean. Ids 10 to 16 and unknown ids
     * get null.
     */
    public static Object getDefaultValue(int type){
        switch (type) {
            case TYPE_STRING:
            case TYPE_OPT_STRING:
                return "";
            case TYPE_BOOLEAN:
            case TYPE_BYTE:
                return (byte)0;
            case TYPE_SHORT:
                return (short)0;
            case TYPE_INT:
                return (int)0;
            case TYPE_LONG:
                return (long)0;
            case TYPE_FLOAT:
                return (float)0.0;
            case TYPE_DOUBLE:
                return (double)0.0;
            case TYPE_BLOB:
                return new byte[0];
            default:
                return null;
        }
    }

    /**
     * Returns null for ids outside SQLITE_TYPES, e.g. TYPE_BUNDLE (10) or INVALID_INDEX.
     */
    public static String getSQLiteType(int typeId) {
        if (typeId >= 0 && typeId < SQLITE_TYPES.length) {
            return SQLITE_TYPES[typeId];
        }
        return null;
    }

    /**
     * A null or empty name, or a name missing from the map, gives INVALID_INDEX (-1). Example:
     * "long" gives 6.
     */
    public static int getTypeId(String name) {
        Integer id = null;
        if (!TextUtils.isEmpty(name)) {
            id = TYPE_MAP_SET.get(name);
        }
        if (null == id) {
            return INVALID_INDEX;
        }
        return id;
    }

    /**
     * Reads from the row the cursor is currently on, so the caller must position it first. Any
     * null argument gives null.
     */
    public static Object getValue(Cursor c, String columnName, String fieldType) {
        if (null == c || null == columnName || null == fieldType) {
            return null;
        }

        // Checked before the column lookup because this type needs no column: it returns the row
        // position as an Integer.
        if (TYPE_NAME_CURSOR_POSITION.equals(fieldType)) {
            return c.getPosition();
        }

        final int index = c.getColumnIndex(columnName);
        // Cursor.getColumnIndex returns -1 for a missing column, which equals INVALID_INDEX.
        if (INVALID_INDEX == index) {
            return null;
        }

        switch (fieldType) {
            case InnerTypeConfig.TYPE_NAME_STRING:
            case InnerTypeConfig.TYPE_NAME_OPT_STRING:
                return c.getString(index);
            case InnerTypeConfig.TYPE_NAME_INT:
                return c.getInt(index);
            case InnerTypeConfig.TYPE_NAME_LONG:
                return c.getLong(index);
            case InnerTypeConfig.TYPE_NAME_BYTE:
            case InnerTypeConfig.TYPE_NAME_SHORT:
            // Byte, short and boolean values all come back as a Short, not as a Byte or a Boolean.
            case InnerTypeConfig.TYPE_NAME_BOOLEAN:
                return c.getShort(index);
            case InnerTypeConfig.TYPE_NAME_FLOAT:
                return c.getFloat(index);
            case InnerTypeConfig.TYPE_NAME_DOUBLE:
                return c.getDouble(index);
            case InnerTypeConfig.TYPE_NAME_BLOB:
                return c.getBlob(index);
            // Names with no cursor read here (bundle, map, file, providerFile, reader,
            // payloadParser) and unknown names give null.
            default:
                return null;
        }
    }
}
