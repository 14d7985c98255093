/*
 * Converts loosely formed JSON values into a Long for Gson, giving 0 for absent, blank, null-like
 * or unparsable input. It writes a Long back as a JSON number.
 */
package com.search.queryparser.utils;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LongAdapter implements JsonSerializer<Long>, JsonDeserializer<Long> {
    private static final String TAG = "LongAdapter";

    /**
     * A string holding a fraction, such as "12.5", is parsed as a long, throws
     * NumberFormatException, is logged and gives 0. The same happens to any text outside the long
     * range or any null spelling other than "null" and "NULL".
     */
    @Override
    public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null) {
            return 0L;
        }
        String jsonStr = json.getAsString();
        if (jsonStr == null) {
            return 0L;
        }
        if (TextUtils.equals("", jsonStr.trim())) {
            return 0L;
        }
        if (TextUtils.equals("null", jsonStr)) {
            return 0L;
        }
        if (TextUtils.equals("NULL", jsonStr)) {
            return 0L;
        }

        try {
            return json.getAsLong();
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
            QpLog.d(TAG, "deserialize e : " + e.getMessage());
        }
        return 0L;
    }

    @Override
    public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }
}
