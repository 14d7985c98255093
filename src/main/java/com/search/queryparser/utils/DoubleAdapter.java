/*
 * Converts loosely formed JSON values into a Double for Gson, giving 0.0 for absent, blank,
 * null-like or unparsable input. It writes a Double back as a plain JSON number.
 */
package com.search.queryparser.utils;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

@Keep
public class DoubleAdapter implements JsonSerializer<Double>, JsonDeserializer<Double> {
    private static final String TAG = "DoubleAdapter";

    /**
     * Only "null" and "NULL" in exact case are caught early. A string such as "Null" or "abc"
     * reaches getAsDouble, throws NumberFormatException, is logged and also gives 0.0. Strings are
     * parsed as Java doubles, so "1e3" yields 1000.0.
     */
    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null) {
            return 0.0D;
        }
        String jsonStr = json.getAsString();
        if (jsonStr == null) {
            return 0.0D;
        }
        if (TextUtils.equals("", jsonStr.trim())) {
            return 0.0D;
        }
        if (TextUtils.equals("null", jsonStr)) {
            return 0.0D;
        }
        if (TextUtils.equals("NULL", jsonStr)) {
            return 0.0D;
        }

        try {
            return json.getAsDouble();
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
            QpLog.d(TAG, "deserialize e : " + e.getMessage());
        }
        return 0.0D;
    }

    @Override
    public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }
}
