/*
 * Serializes any object to compact or pretty JSON and parses JSON into reified types.
 */
package com.oplus.persona.common.ext

import com.google.gson.Gson
import com.google.gson.GsonBuilder

val gson: Gson = Gson()
val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

fun Any.toJson(): String {
    return gson.toJson(this)
}

fun Any.toPrettyJson(): String {
    return prettyGson.toJson(this)
}

inline fun <reified T> String.toJsonElementByType(): T? {
    // The anonymous TypeToken subclass keeps T's generic arguments at runtime.
    return gson.fromJson(this, object : com.google.gson.reflect.TypeToken<T>() {}.type)
}
