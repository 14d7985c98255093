/*
 * Serializes a map of named statistic objects to a JSON string, either as an array of the values
 * or as an object keyed by the map keys; any failure is logged and rethrown as
 * InternalSearchException with code 33.
 */
package com.oplus.oss.enginecore.searchengine.utils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.InternalSearchException;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * 按传入的Map，按顺序将其内部的值放入Json，转换为String返回
     *
     * @param resultMap map 键值对，用于生成Json字符串
     * @return 传入的键值对的Json字符串
     */
    public static String toJsonArrayString(Map<String, JSONObject> resultMap) {
        JSONArray array = new JSONArray();
        // Keys are dropped, and element order follows the map's iteration order.
        for (Map.Entry<String, JSONObject> e : resultMap.entrySet()) {
            try {
                array.put(e.getValue());
            } catch (Exception exception) {
                String msg = String.format("create json fail exception[%s]", exception.toString());
                DmpLog.error(TAG, msg);
                throw new InternalSearchException(msg, 33);
            }
        }

        return array.toString();
    }

    /**
     * 按传入的Map，按顺序将其内部的键值对放入Json，转换为String返回
     *
     * @param resultMap map 键值对，用于生成Json字符串
     * @return 传入的键值对的Json字符串
     */
    public static String toJsonObjectString(Map<String, JSONObject> resultMap) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, JSONObject> e : resultMap.entrySet()) {
            try {
                // With org.json, a null value removes the key instead of storing null.
                object.put(e.getKey(), e.getValue());
            } catch (Exception exception) {
                String msg = String.format("create json fail exception[%s]", exception.toString());
                DmpLog.error(TAG, msg);
                throw new InternalSearchException(msg, 33);
            }
        }
        return object.toString();
    }
}
