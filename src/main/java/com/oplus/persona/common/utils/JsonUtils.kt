/*
 * Wraps one shared Gson instance to convert values to and from JSON, and exposes that instance
 * directly.
 */
package com.oplus.persona.common.utils

import com.google.gson.Gson

object JsonUtils {

    private val gson = Gson()

    fun <T> toJson(value: T): String {
        return gson.toJson(value)
    }

    fun fromJson(json: String, clazz: Class<*>): Any {
        return gson.fromJson(json, clazz)
    }

    fun getGson(): Gson {
        return gson
    }
}
