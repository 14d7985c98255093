/*
 * Holds one document's field values in a SparseArray keyed by field id, along with one record's
 * data, timestamp, enabled flag and a typed source (type plus path) from which getFieldName
 * derives text. The source type is a byte from 0 to 4: 0 means no data, 1 and 2 return the path
 * itself, 3 reads cached file content and 4 reads text from a content URI. When no path is set,
 * getFieldName falls back to a highlight from MetaInfoTableAdapter. Both that lookup and the text
 * that is read are cached in the object.
 */
package com.oplus.oss.enginecore.storageengine.item;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.exception.UnsupportedTypeException;
import com.oplus.oss.common.utils.file.FileReader;
import com.oplus.oss.config.index.DocSizeConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter;

public class ProtoItem implements FieldStore {
    public final SparseArray<Object> values = new SparseArray<>();
    public int fieldType;
    public boolean enabled;
    public Object data;
    public long timestamp;
    public String path;
    public byte type;
    /**
     * Text read for types 3 and 4, computed on first use; once set, it is returned no matter what
     * path holds later.
     */
    public String parsedText;

    public ProtoItem() {
    }

    public ProtoItem(
            int type,
            boolean enabled,
            Object value,
            long created) {
        // Starts with source type 0 and no path, so getFieldName returns null until setTypeAndPath
        // or setType changes the type.
        this(type, enabled, value, created, (byte) 0, null);
    }

    public ProtoItem(
            int type,
            boolean enabled,
            Object value,
            long created,
            byte valueType,
            String filePath) {
        this.fieldType = type;
        this.enabled = enabled;
        data = value;
        timestamp = created;
        path = filePath;
        this.type = valueType;
    }

    public ProtoItem(int fieldType) {
        // Enabled, with no data and a timestamp of 0.
        this(fieldType, true, null, 0L);
    }

    @Override
    public void putFieldValue(short filedID, Object value) {
        values.put(filedID, value);
    }

    @Override
    public Object getFieldValue(short field) {
        return values.get(field);
    }

    @Override
    public int size() {
        return fieldType;
    }

    @Override
    public String getFieldName(int docID) {
        // 如果字段没有数据，返回 null 值
        if (0 == type) {
            return null;
        }
        // 如果 path 为 null，则优先读取高亮填充摘要
        if (null == path) {
            // Looked up by docID and fieldType together.
            path = MetaInfoTableAdapter.getHighlight(docID, fieldType);
            // 如果摘要也为 null，则置为 ""。
            // 表示该字段不应该有数据，这样在读摘要数据后，不用再次读这张表
            if (null == path) {
                path = "";
            }
        }

        // 如果 path 为 ""，则直接返回 path
        if (path.equals("")) {
            return path;
        }

        switch (type) {
            case 1:
            case 2:
                return path;
            case 3:
                if (null == parsedText) {
                    // A result of -1 from DocSizeConfig skips the read, and parsedText then falls
                    // through to the empty string.
                    if (-1 != DocSizeConfig.getMaxContentSize(docID, path)) {
                        parsedText = FileReader.joinContent(FileReader.getCachedContent(docID, path), true);
                    }
                    if (null == parsedText) {
                        parsedText = "";
                    }
                }
                return parsedText;
            case 4:
                if (null == parsedText) {
                    parsedText = FileReader.readUriText(docID, Uri.parse(path));
                    if (null == parsedText) {
                        parsedText = "";
                    }
                }
                return parsedText;
            default:
                break;
        }

        // Reached for a type outside 0 to 4, which only the constructors can store, since both
        // setters reject such values.
        throw new UnsupportedTypeException("Unknown type:" + type, 9010);
    }

    @Override
    public Object getRecordData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public byte getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTimestamp(long v) {
        timestamp = v;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public void setTypeAndPath(byte valueType, String filePath) {
        // The range is checked first, so an out-of-range type throws even when the path is empty.
        if (valueType < 0 || valueType > 4) {
            throw new UnsupportedTypeException("Unknown type:" + valueType, 9008);
        }

        // 合法性检查
        if (0 == valueType || TextUtils.isEmpty(filePath)) {
            // Type 0 or an empty path both collapse to type 0 with a null path, so getFieldName
            // returns null instead of reading an empty source.
            valueType = 0;
            filePath = null;
        }

        this.type = valueType;
        this.path = filePath;
    }

    public void setType(byte type) {
        if (type < 0 || type > 4) {
            throw new UnsupportedTypeException("Unknown type:" + type, 9008);
        }

        // Changes only the type and leaves path as it was, so a nonzero type with no path sends
        // getFieldName to the highlight lookup.
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }


    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
