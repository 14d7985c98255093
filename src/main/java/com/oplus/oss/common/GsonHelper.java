/*
 * Holds shared, preconfigured Gson instances and wrappers that turn Gson failures into a logged
 * result of null or an empty string. One instance routes SyntaxRequest through a deserializer that
 * drops a primitive filterBy field, another decodes untyped numbers as Long or Double, and another
 * writes null fields. A second deserializer picks a StructuredRequest subclass from the queryType
 * field.
 */
package com.oplus.oss.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.server.search.BillStructuredRequest;
import com.oplus.oss.server.search.CollectionStructuredRequest;
import com.oplus.oss.server.search.StructuredRequest;

import java.lang.reflect.Type;

public class GsonHelper {

    public static final Gson syntaxGson = new GsonBuilder()
            .registerTypeAdapter(SyntaxRequest.class, new CustomSyntaxRequestDeserializer())
            .create();

    /**
     * With LONG_OR_DOUBLE, numbers bound to Object or Map values become Long when whole and Double
     * otherwise, e.g. 7 becomes 7L and 7.5 becomes 7.5, instead of Double for both.
     */
    public static final Gson longOrDoubleGson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    public static final Gson defaultGson = new GsonBuilder()
            .create();

    public static final Gson serializeNullsGson = new GsonBuilder()
            .serializeNulls().create();

    /**
     * Syntax errors and null pointer failures are logged and yield null, so callers must treat
     * null as either bad input or a JSON null.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return defaultGson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            DmpLog.report("GsonHelper", "from exception:" + e.getMessage());
        } catch (NullPointerException e) {
            DmpLog.report("GsonHelper", "from exception:" + e.getMessage() + "\n" + " json: " + json);
        }
        return null;
    }

    public static <T> T fromJsonType(String json, Type type) {
        try {
            return defaultGson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            DmpLog.report("GsonHelper", "from exception:" + e.getMessage());
        } catch (NullPointerException e) {
            DmpLog.report("GsonHelper", "from exception:" + e.getMessage() + "\n" + " json: " + json);
        }
        return null;
    }

    /**
     * Any runtime failure while serializing is logged and gives an empty string instead of an
     * exception.
     */
    public static String toJson(Object src) {
        try {
            return defaultGson.toJson(src);
        } catch (RuntimeException e) {
            DmpLog.report("GsonHelper", "toJson exception:" + e.getMessage());
        }

        return "";
    }

    /**
     * Only JsonIOException is caught here; other runtime exceptions reach the caller, unlike
     * toJson.
     */
    public static String toJsonSerializeNulls(Object src) {
        try {
            return serializeNullsGson.toJson(src);
        } catch (JsonIOException e) {
            DmpLog.report("GsonHelper", "toJson exception:" + e.getMessage());
        }

        return "";
    }

    public static class CustomSyntaxRequestDeserializer implements JsonDeserializer<SyntaxRequest> {
        @Override
        public SyntaxRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
            JsonObject jsonObject = json.getAsJsonObject();

            // 反序列化前移除不符合要求的filterBy字段
            if (jsonObject.has("filterBy") && jsonObject.get("filterBy").isJsonPrimitive()) {
                jsonObject.remove("filterBy");
            }

            // A new Gson without this adapter is used, so deserializing SyntaxRequest here does
            // not call back into this deserializer.
            return new Gson().fromJson(jsonObject, SyntaxRequest.class);
        }
    }

    public static class ConsultantRequestDeserializer implements JsonDeserializer<StructuredRequest> {

        @Override
        public StructuredRequest deserialize(JsonElement json, Type typeOfT,
                                             JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // A missing queryType, or a value other than collection or bill, yields null rather
            // than an exception.
            if (!jsonObject.has("queryType")) {
                return null;
            }

            String queryType = jsonObject.get("queryType").getAsString();
            switch (queryType) {
                case "collection":
                    // The context deserializes with the concrete class, so fields of the chosen
                    // subclass are bound.
                    return context.deserialize(json, CollectionStructuredRequest.class);
                case "bill":
                    return context.deserialize(json, BillStructuredRequest.class);
                default:
                    return null;
            }
        }
    }
}
