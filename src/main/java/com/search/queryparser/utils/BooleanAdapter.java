/*
 * Turns loosely formed JSON values into a Boolean for Gson, giving false for absent, blank or
 * null-like input instead of failing. GsonUtils registers it for both the boxed and the primitive
 * boolean type.
 */
package com.search.queryparser.utils;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

@Keep
public class BooleanAdapter implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {
    private static final String TAG = "BooleanAdapter";

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }

    /**
     * Blank text and the exact strings "null" and "NULL" give false before parsing. Any other
     * string goes to getAsBoolean, which ignores case, so "TRUE" gives true while "yes" or the
     * number 1 gives false without an exception.
     */
    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null) {
            return false;
        }
        String jsonStr = json.getAsString();
        if (jsonStr == null) {
            return false;
        }
        if (TextUtils.equals("", jsonStr.trim())) {
            return false;
        }
        if (TextUtils.equals("null", jsonStr)) {
            return false;
        }
        if (TextUtils.equals("NULL", jsonStr)) {
            return false;
        }

        try {
            return json.getAsBoolean();
        } catch (UnsupportedOperationException | IllegalStateException e) {
            QpLog.d(TAG, "deserialize e : " + e.getMessage());
        }
        return false;
    }
}
