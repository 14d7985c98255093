/*
 * Provides two shared Gson instances: one with lenient adapters that turn bad or empty numeric and
 * boolean values into zero or false, and one with Gson's default behavior. from and toJson use the
 * lenient instance, while the Whole variants use the default one.
 */
package com.search.queryparser.utils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@Keep
public class GsonUtils {

    private static Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Integer.class, new IntegerAdapter())
            .registerTypeAdapter(int.class, new IntegerAdapter())
            .registerTypeAdapter(Long.class, new LongAdapter())
            .registerTypeAdapter(long.class, new LongAdapter())
            .registerTypeAdapter(Double.class, new DoubleAdapter())
            .registerTypeAdapter(double.class, new DoubleAdapter())
            .registerTypeAdapter(Boolean.class, new BooleanAdapter())
            .registerTypeAdapter(boolean.class, new BooleanAdapter())
            .create();

    /**
     * This is the default Gson, so fromWholeGson fails on input such as an empty string in an int
     * field, where from would give 0.
     */
    private static Gson sAllGSON = new Gson();

    private GsonUtils() {

    }

    public static <T> T from(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromWholeGson(String json, Class<T> clazz) {
        return sAllGSON.fromJson(json, clazz);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static String toWholeGson(Object obj) {
        return sAllGSON.toJson(obj);
    }
}
