/*
 * Holds one indexed record as a sparse map from short field ids to values, together with a
 * resource id and a deleted flag. deserialize fills the map from a JSON object whose keys are
 * field ids written as decimal strings, and uses the index config's field type to pick the JSON
 * getter in parseFieldValue. serialize writes the same shape back, so a serialized record can be
 * read again with the same config. The resource id stays -1 until resolveResourceId draws one from
 * ResourceIdCounters.
 */
package com.oplus.oss.enginecore.base;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.processor.GalleryBaseConvert;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.enginecore.storageengine.ResourceIdCounters;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRecord {
    public int resourceId = -1;
    public boolean deleted;
    public final SparseArray<Object> fields = new SparseArray<>();

    /**
     * 设置一个字段的值，使用字段的 ID 作为索引
     * 通过 fieldId 将字段值存储到内部数据结构中，供后续查询或处理使用
     *
     * @param fieldId 字段的唯一标识符，用于指定要设置的字段
     * @param value   字段的值，可以为任意类型的对象
     */
    public void putField(short fieldId, Object value) {
        // 将字段的 ID 和值存储到内部集合中，以便后续查询或处理
        fields.put(fieldId, value);
    }

    /**
     * 反序列化JSON编码的字段数据为本地对象集合。
     * 此方法将JSON格式的字符串解析成字段的ID与值的映射，其中字段ID作为键，解析出的值作为映射值。
     * 若解析过程中发生异常，将记录日志并返回null。
     *
     * @param config 配置对象，包含字段的配置信息，用于确定每个字段的类型。
     * @param encoded 编码的JSON字符串，包含字段的序列化数据。
     * @return 返回一个包含字段ID和对应值的映射集合。如果解析失败，则返回null。
     */
    public SparseArray<Object> deserialize(IndexConfig config, String encoded) {
        try {
            JSONObject jObject = new JSONObject(encoded);
            Iterator<String> keys = jObject.keys();
            while(keys.hasNext()) {
                final String name = keys.next();
                // Keys must be decimal field ids, so "3" becomes field 3; values are added to the
                // existing map, and entries already present stay unless a key overwrites them.
                int fId = Integer.parseInt(name);
                IFieldConfig fConfig = config.getFieldConfig(fId);
                Object value = parseFieldValue(config, fConfig, jObject, name);
                fields.put(fId, value);
            }
            // Returns this record's own map, not a copy, so changes made through the result change
            // the record.
            return fields;
        } catch (JSONException e) {
            // On error null is returned, but fields parsed before the failing key stay in the map.
            DmpLog.report("DataRecord", " deserialize error: " + e);
        }
        return null;
    }

    /**
     * 解析字段值基于字段配置类型。
     *
     * 此方法根据JSON对象和字段配置信息，获取相应类型的字段值。
     * 如果配置的类型不被支持，将记录日志并抛出异常。
     *
     * @param config 索引配置，用于获取资源等信息。
     * @param fConfig 字段配置，用于确定字段的类型。
     * @param jObject JSONObject对象，包含需要解析的字段值。
     * @param key 字段在JSONObject中的键名。
     * @return 根据字段类型返回相应的值。
     * @throws JSONException 如果解析过程中发生JSON解析错误。
     * @throws IllegalConfigException 如果字段类型配置不支持。
     */
    public final Object parseFieldValue(IndexConfig config, IFieldConfig fConfig, JSONObject jObject, String key) throws JSONException {
        int type = fConfig.getFieldType();
        switch (type) {
            case 0:
            case 1:
            case 12:
            case 13:
                return jObject.getString(key);
            case 2:
                return jObject.getBoolean(key);
            case 3:
                // Narrowing casts keep only the low bits, so an int 300 read for type 3 becomes
                // the byte 44.
                return (byte) jObject.getInt(key);
            case 4:
                return (short) jObject.getInt(key);
            case 5:
            case 16:
                return jObject.getInt(key);
            case 6:
                return jObject.getLong(key);
            case 7:
                return (float)jObject.getDouble(key);
            case 8:
                return jObject.getDouble(key);
            case 9:
                return jObject.get(key);
            // Type 15 parses the gallery POI payload from its JSON string; for any other resource
            // this case has no return and falls through to default, which throws.
            case 15:
                String resource = config.getResource();
                if (TextUtils.equals(resource, "gallery")) {
                    // gallery 资源的 poi 字段需要特殊解析
                    return GsonHelper.fromJson(jObject.getString(key), GalleryBaseConvert.POIPayloadParser.class);
                }
            default:
                String err = "Find unsupported field type: " + type + ", fieldName: " + fConfig.getFieldName();
                DmpLog.report("DataRecord", err);
                throw new IllegalConfigException("Unsupported field type: " + type, 2002);
        }
    }

    /**
     * 标记为删除。
     * 将当前记录的状态设置为已删除。
     */
    public void markDeleted() {
        deleted = true;
    }

    /**
     * 分配并记录资源 id。
     *
     * @param markedBit 用于分配 id 的标记位
     * @return 返回分配得到的资源 id
     */
    public int resolveResourceId(int markedBit) {
        // 从计数器获取资源 id 并保存
        resourceId = ResourceIdCounters.getInstance().nextSequenceId(markedBit);
        // Each call draws a fresh id and overwrites the previous one.
        return resourceId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getResourceId() {
        return resourceId;
    }

    /**
     * Indexes walk the SparseArray in ascending key order, from 0 to size() - 1.
     */
    public short getFieldKey(int i) {
        return (short)fields.keyAt(i);
    }

    public Object getFieldValueAt(int i) {
        return fields.valueAt(i);
    }

    public Object getFieldValue(short fKey) {
        // Returns null when the field id is absent.
        return fields.get(fKey);
    }

    public String serialize() {
        try {
            String result = "";
            JSONObject jObject = new JSONObject();
            for (int i = 0; i < fields.size(); i++) {
                int id = fields.keyAt(i);
                Object object = fields.valueAt(i);
                // POI payloads are written as a Gson JSON string, the same form that case 15 in
                // parseFieldValue reads back.
                if (object instanceof GalleryBaseConvert.POIPayloadParser) {
                    String poiJsonStr = GsonHelper.toJson(object);
                    jObject.put(String.valueOf(id), poiJsonStr);
                } else {
                    jObject.put(String.valueOf(id), object);
                }
            }
            result = jObject.toString();
            return result;
        } catch (JSONException e) {
            DmpLog.error("DataRecord", "serialize error: " + e);
        }
        // An empty string signals a serialize failure.
        return "";
    }

    public int size() {
        return fields.size();
    }

    @Override
    @NotNull
    public String toString() {
        return "[delete flag:" + deleted + ", data:" + DmpLog.sanitize(fields) + "]";
    }
}
