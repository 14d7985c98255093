/*
 * Describes one calendar event as Gson-mapped JSON, keeping every time and date as a raw string
 * rather than a parsed date value.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * All fields are required when built in Kotlin, but Gson does not run Kotlin defaults or null
 * checks, so a missing key leaves a field null. Since repeat is typed Any, Gson reads it as a map,
 * list, string, Double or boolean, depending on the JSON.
 */
data class CalendarMetaData(
    @SerializedName("description")
    val description: String,
    @SerializedName("startTime")
    val startTime: String,
    @SerializedName("endTime")
    val endTime: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("location")
    val location: String,
    @SerializedName("timezone")
    val timezone: Map<String, Any?>,
    @SerializedName("repeat")
    val repeat: Any,
    @SerializedName("delete")
    val delete: List<String>,
    @SerializedName("lastDate")
    val lastDate: String,
    @SerializedName("remindTimes")
    val remindTimes: List<String>,
    @SerializedName("passthroughType")
    val passthroughType: String
)
