/*
 * Stores one field's values for a set of documents as parallel lists of doc IDs and values in
 * strictly ascending doc ID order. append enforces both that order and the value's Java type for
 * the field type, which lets findIndex binary-search by doc ID for get, getValue and getInt. As a
 * RecordCursor it walks the entries in order with moveToNext, while getCount and getBytes read the
 * doc ID and a byte form of the value at the cursor.
 */
package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.common.exception.ArrayOutOfBoundsException;
import com.oplus.oss.common.exception.NotFoundException;
import com.oplus.oss.common.exception.UnsupportedTypeException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Brief implements RecordCursor {
    /**
     * docIDs and values are parallel: entry i of each belong together, and docIDs is strictly
     * ascending.
     */
    public final List<Integer> docIDs = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();
    public final short fieldId;
    public final int valueType;
    /**
     * -1 means before the first entry, so moveToNext must be called before reading.
     */
    public int cursor = -1;

    public Brief(short field, int type) {
        fieldId = field;
        valueType = type;
        // supported field types are 0..9, see checkValue
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            default:
                throw new UnsupportedTypeException("Brief, unsupported type:" + type, 9004);
        }
    }

    /**
     * Moves the cursor one step; once it reaches size it stops growing, so with two entries the
     * calls return true, true, false, false and cursor stays at 2.
     */
    @Override
    public boolean moveToNext() {
        if (0 == docIDs.size()) {
            return false;
        }
        return (cursor < docIDs.size()) && (++cursor < docIDs.size());
    }

    @Override
    public short getField() {
        return fieldId;
    }

    /**
     * Returns the doc ID at the cursor; throws code 3000 before the first moveToNext or after the
     * end.
     */
    @Override
    public int getCount() {
        if (-1 == cursor || cursor >= docIDs.size()) {
            throw new ArrayOutOfBoundsException("invalid cursor", 3000);
        }
        return docIDs.get(cursor);
    }

    @Override
    public int getFieldType() {
        return valueType;
    }

    @Override
    public String toString() {
        return "[" + "field:" + fieldId + ", type:" + valueType + ", docIDs:" + docIDs + ", values:" + DmpLog.sanitize(values) + "]";
    }

    /**
     * Returns false for a null value or a docID not above the last one, e.g. after 10, appending
     * 10 or 9 fails; a value of the wrong type throws instead.
     */
    public boolean append(int docID, Object value) {
        if (null == value) {
            DmpLog.error("Brief", "append, null value");
            return false;
        }
        checkValue(value);
        if (docIDs.size() > 0) {
            int maxDocID = docIDs .get(docIDs.size() - 1);
            if (maxDocID >= docID) {
                DmpLog.error("Brief", "append, max docID:" + maxDocID + ", input docID:" + docID);
                return false;
            }
        }
        docIDs.add(docID);
        values.add(value);
        return true;
    }

    /**
     * Types 0 and 1 take a String, 2 to 8 the boxed Boolean, Byte, Short, Integer, Long, Float and
     * Double, and 9 a byte array; any other value throws code 9009.
     */
    public final void checkValue(Object value) {
        boolean valid;
        switch (valueType) {
            case 0:
            case 1:
                valid = value instanceof String;
                break;
            case 2:
                valid = value instanceof Boolean;
                break;
            case 3:
                valid = value instanceof Byte;
                break;
            case 4:
                valid = value instanceof Short;
                break;
            case 5:
                valid = value instanceof Integer;
                break;
            case 6:
                valid = value instanceof Long;
                break;
            case 7:
                valid = value instanceof Float;
                break;
            case 8:
                valid = value instanceof Double;
                break;
            case 9:
                valid = value instanceof byte[];
                break;
            default:
                valid = false;
                break;
        }
        if (!valid) {
            throw new UnsupportedTypeException("checkValue, type error, value type:" + value.getClass() + ", supported type:" + valueType, 9009);
        }
    }

    /**
     * Binary search that relies on docIDs being sorted; >>> 1 keeps the midpoint right even if low
     * + high overflows. Returns -1 when absent, including on an empty list.
     */
    public final int findIndex(int docID) {
        int low = 0;
        int high = docIDs.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = docIDs.get(mid);
            if (midVal > docID) {
                high = mid - 1;
            } else if (midVal < docID) {
                low = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Unlike get, a missing doc ID throws code 17000 instead of returning null.
     */
    public Object getValue(int docID) throws NotFoundException {
        int index = findIndex(docID);
        if (-1 == index) {
            throw new NotFoundException("not found value for docID:" + docID, 17000);
        }
        return values.get(index);
    }

    /**
     * Converts the value at the cursor by its runtime type: a String in the platform default
     * charset, a Boolean as one byte of 1 or 0, integer types in their own width of 1, 2, 4 or 8
     * bytes, Float and Double through the codec, and a byte array as the stored array itself.
     */
    public byte[] getBytes() {
        if (-1 == cursor || cursor >= docIDs.size()) {
            throw new ArrayOutOfBoundsException("invalid cursor", 3001);
        }

        Object value = values.get(cursor);
        if (value instanceof String) {
            return value.toString().getBytes(Charset.defaultCharset());
        } else if (value instanceof Boolean) {
            return ByteArrayCodec.longToBytes((Boolean) value ? (byte) 1 : (byte) 0, 1);
        } else if (value instanceof Byte) {
            return ByteArrayCodec.longToBytes((Byte) value, 1);
        } else if (value instanceof Short) {
            return ByteArrayCodec.longToBytes((Short) value, 2);
        } else if (value instanceof Integer) {
            return ByteArrayCodec.longToBytes((Integer) value, 4);
        } else if (value instanceof Long) {
            return ByteArrayCodec.longToBytes((Long) value, 8);
        } else if (value instanceof Float) {
            return ByteArrayCodec.floatToBytes((Float) value, 4);
        } else if (value instanceof Double) {
            return ByteArrayCodec.doubleToBytes((Double) value, 8);
        } else {
            return (byte[]) value;
        }
    }

    @Override
    public Object get(int docID) {
        int index = findIndex(docID);
        if (-1 == index) {
            return null;
        }
        return values.get(index);
    }

    /**
     * Only type 5 fields hold Integer values, so other types throw code 9006 before the unboxing
     * cast.
     */
    @Override
    public int getInt(int docID) throws NotFoundException {
        if (5 != valueType) {
            throw new UnsupportedTypeException("getInt, current type:" + valueType, 9006);
        }
        return (int) getValue(docID);
    }
}
