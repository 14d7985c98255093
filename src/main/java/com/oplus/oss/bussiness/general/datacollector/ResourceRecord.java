/*
 * Holds one item of a resource as two numbered value maps. The first holds raw source values
 * loaded from a Cursor row or a JSON object; the second holds destination values derived from
 * them. Both constructors call initConfig first, which loads the ResourceConfig and the
 * name-to-serial maps that every later lookup uses. Destination values are resolved lazily:
 * getDestValues resolves every UriContent once, while getChecksum and getIdentificationValue
 * resolve only their own entry when it is missing. Each UriContent either copies one source value
 * unchanged or passes its source values to a processor method from ConfigManager, storing the
 * non-null results.
 */
package com.oplus.oss.bussiness.general.datacollector;

import android.database.Cursor;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.InnerTypeConfig;
import com.oplus.oss.config.ResourceConfig;
import com.oplus.oss.config.resource.Data;
import com.oplus.oss.config.resource.UriContent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceRecord {
    public ResourceConfig resourceConfig;
    public int resId;

    /**
     * Set by resolveAll, so getDestValues resolves only once. Calling resolveContent on its own
     * never sets it.
     */
    public boolean collected = false;
    /**
     * Keyed by each field's source serial number. Fields with no value are not stored.
     */
    public SparseArray<Object> sourceValues = new SparseArray<>();
    public SparseArray<Object> destValues = new SparseArray<>();
    public Map<String, Integer> sourceSerialMap;
    public Map<String, Integer> destSerialMap;

    /**
     * 通过数据库记录初始化
     */
    public ResourceRecord(int resId, Cursor cursor) {
        initConfig(resId);

        loadFromCursor(cursor);
    }

    /**
     * 通过Json初始化
     */
    public ResourceRecord(int resId, JSONObject jsonObject) {
        initConfig(resId);

        loadFromJson(jsonObject);
    }

    /**
     * Skips the identification and checksum contents when their values are already filled, for
     * example by an earlier getIdentification or getChecksum call. Every other content is resolved
     * whenever this runs.
     */
    public void resolveAll() {
        for (UriContent uriContent : resourceConfig.getUriContents()) {
            // && binds tighter than ||, so the test reads as: identification content already set,
            // or checksum content already set.
            if (uriContent.isIdentificationConfig() && destValues.get(destSerialMap.get("identification")) != null
                    || uriContent.isChecksumConfig() && destValues.get(destSerialMap.get("checksum")) != null) {
                continue;
            }
            resolveContent(uriContent);
        }
        collected = true;
    }

    /**
     * A "theSame" content copies its first source field into its first destination field, and only
     * when the source value is present. Any other method name is looked up as a processor. The
     * processor takes one Object[] of source values, in source-array order with nulls included,
     * and returns an Object[] aligned with the destination array, at least that long. A null
     * result or a missing processor leaves destValues unchanged. Reflection failures are logged
     * and swallowed.
     */
    public final void resolveContent(UriContent uriContent) {
        SparseArray<Data> destArray = uriContent.getDestArray();
        try {
            SparseArray<Data> sourceArray = uriContent.getSourceArray();
            if (uriContent.getProcessorMethod().equals("theSame")) {
                Object object = sourceValues.get(sourceSerialMap.get(sourceArray.get(0).getField()));
                if (object != null) {
                    destValues.put(destSerialMap.get(destArray.get(0).getField()), object);
                }
            } else {
                Object[] sourceObjects = new Object[sourceArray.size()];
                for (int i = 0; i < sourceObjects.length; i++) {
                    Object object = sourceValues.get(sourceSerialMap.get(sourceArray.get(i).getField()));
                    sourceObjects[i] = object;
                }

                Method method = ConfigManager.getInstance().getProcessor(uriContent.getProcessorClass(), uriContent.getProcessorMethod());
                if (method != null) {
                    // Wrapping sourceObjects in an outer array passes it as the single argument
                    // instead of spreading it into separate ones. The null receiver requires a
                    // static method.
                    Object[] destObjects = (Object[]) method.invoke(null, new Object[]{sourceObjects});
                    if (destObjects == null) {
                        return;
                    }

                    for (int i = 0; i < destArray.size(); i++) {
                        if (destObjects[i] != null) {
                            destValues.put(destSerialMap.get(destArray.get(i).getField()), destObjects[i]);
                        }
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            DmpLog.error("GeneralData", "get dest[" + destArray.toString() + "] by resourceConfig failed");
        }
    }

    /**
     * Reads every field named in the source brief map, passing the field's type string to
     * InnerTypeConfig to read it from the cursor. Fields that yield null are left out.
     */
    public final void loadFromCursor(Cursor cursor) {
        for (Map.Entry<String, String> dataConfig : resourceConfig.getSourceBriefMap().entrySet()) {
            String field = dataConfig.getKey();
            Object value = InnerTypeConfig.getValue(cursor, field, dataConfig.getValue());
            if (value != null) {
                sourceValues.put(sourceSerialMap.get(field), value);
            }
        }
    }

    /**
     * A missing key makes JSONObject.get throw. That is reported per field and does not stop the
     * remaining fields. JSONObject.NULL is treated like an absent value.
     */
    public final void loadFromJson(JSONObject jsonObject) {
        for (Map.Entry<String, String> dataConfig : resourceConfig.getSourceBriefMap().entrySet()) {
            String field = dataConfig.getKey();
            try {
                Object value = jsonObject.get(field);
                if (value != null && value != JSONObject.NULL) {
                    sourceValues.put(sourceSerialMap.get(field), value);
                }
            } catch (JSONException e) {
                DmpLog.report("GeneralData", "getSourceData for resId["
                        + resId + "] failed, field[" + field
                        + "], fieldType[" + dataConfig.getValue() + "]");
            }
        }
    }

    public long getChecksum() {
        // Resolves only the checksum content on demand, without marking the record collected.
        if (destValues.get(destSerialMap.get("checksum")) == null) {
            resolveContent(resourceConfig.getChecksumConfig());
        }
        // A record given no checksum counts 0, as the index reads back the checksum it stored for it.
        Object checksum = destValues.get(destSerialMap.get("checksum"));
        // The stored value must be a Long. The cast unboxes through Long, so an Integer would
        // throw ClassCastException.
        return checksum == null ? 0 : (long) checksum;
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the record's values.
     */
    public SparseArray<Object> getDestValues() {
        if (!collected) {
            resolveAll();
        }

        return destValues;
    }

    /**
     * Example: an Integer 7 gives 7. A string whose hashCode is -5 gives -5 & Integer.MAX_VALUE,
     * which is 2147483643.
     */
    public int getIdentification() {
        Object identification = getIdentificationValue();
        // A source known only by a string key is keyed by the key's hash, sign bit cleared, as the
        // local-app collector keys its entries; the string itself stays the stored identification.
        return identification instanceof Number ? ((Number) identification).intValue()
                : identification.hashCode() & Integer.MAX_VALUE;
    }

    /**
     * The identification as the index stores it.
     */
    public Object getIdentificationValue() {
        // Resolves only the identification content when it is still unset. The value is whatever
        // type the processor or source supplied.
        if (destValues.get(destSerialMap.get("identification")) == null) {
            resolveContent(resourceConfig.getIdentificationConfig());
        }

        return destValues.get(destSerialMap.get("identification"));
    }

    /**
     * Returns null both for unknown field names and for known fields with no loaded value.
     */
    public Object getSourceValue(String field) {
        if (sourceSerialMap != null && sourceSerialMap.containsKey(field)) {
            return sourceValues.get(sourceSerialMap.get(field));
        }

        return null;
    }

    /**
     * 合并两个记录
     */
    public void mergeFrom(ResourceRecord in) {
        for (int i = 0; i < in.sourceValues.size(); i++) {
            int key = in.sourceValues.keyAt(i);
            Object inValue = in.sourceValues.valueAt(i);
            Object curValue = sourceValues.get(key);
            if (inValue != null && curValue == null) {
                sourceValues.put(key, inValue);
            } else if (!Objects.equals(inValue, curValue)) {
                DmpLog.report("GeneralData", "merge warning, key:" + key + ", value:" + inValue + ", curValue:" + curValue);
            }
        }
    }

    /**
     * Must run before any loading or resolving, because those read the serial maps set here.
     */
    public final void initConfig(int resId) {
        this.resId = resId;
        resourceConfig = ConfigManager.getInstance().getResourceConfig(resId);
        sourceSerialMap = resourceConfig.getSourceSerialMap();
        destSerialMap = resourceConfig.getDestSerialMap();
    }
}
