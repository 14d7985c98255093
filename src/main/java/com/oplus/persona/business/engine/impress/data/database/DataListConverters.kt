/*
 * Room type converters that store List<Long> and List<String> columns as JSON text, using a Gson
 * instance created on first use.
 */
package com.oplus.persona.business.engine.impress.data.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DataListConverters {
    private val gson: Gson by lazy { Gson() }

    @TypeConverter
    fun fromLongList(value: List<Long>): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun fromStringList(value: List<String>): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun toStringList(value: String): List<String> {
        // The anonymous TypeToken keeps the element type that erasure would drop. A JSON null maps
        // to an empty list, while malformed text makes Gson throw.
        val listType = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(value, listType) ?: emptyList()
    }

    @TypeConverter
    fun toLongList(value: String): List<Long> {
        val listType = object : TypeToken<List<Long>>() {}.type
        return gson.fromJson(value, listType) ?: emptyList()
    }
}
