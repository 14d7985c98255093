/*
 * Converts loosely formed JSON values into an Integer for Gson, giving 0 for absent, blank,
 * null-like or unparsable input. It writes an Integer back as a JSON number.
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
public class IntegerAdapter implements JsonSerializer<Integer>, JsonDeserializer<Integer> {
    private static final String TAG = "IntegerAdapter";

    /**
     * Strings are parsed strictly, so " 12 " with spaces, "3000000000" beyond the int range and
     * "Null" in mixed case each throw NumberFormatException inside getAsInt, are logged and give
     * 0. Only "null" and "NULL" are matched before parsing.
     */
    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null) {
            return 0;
        }
        String jsonStr = json.getAsString();
        if (jsonStr == null) {
            return 0;
        }
        if (TextUtils.equals("", jsonStr.trim())) {
            return 0;
        }
        if (TextUtils.equals("null", jsonStr)) {
            return 0;
        }
        if (TextUtils.equals("NULL", jsonStr)) {
            return 0;
        }

        try {
            return json.getAsInt();
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
            QpLog.d(TAG, "deserialize e : " + e.getMessage());
        }
        return 0;
    }

    @Override
    public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }
}
