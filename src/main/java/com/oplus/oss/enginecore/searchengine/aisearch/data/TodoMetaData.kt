/*
 * Holds a to-do item's timestamps, completion flag, alarm times and repeat setting, each bound to
 * a Gson key equal to its property name.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

/**
 * Because repeat is typed Any, its JSON shape is left open.
 */
data class TodoMetaData(
    @SerializedName("createTime")
    val createTime: String,
    @SerializedName("lastModifyTime")
    val lastModifyTime: String,
    @SerializedName("finishTime")
    val finishTime: String,
    @SerializedName("isFinish")
    val isFinish: Boolean,
    @SerializedName("alarmTime")
    val alarmTime: String,
    @SerializedName("alarmNextTime")
    val alarmNextTime: String,
    @SerializedName("repeat")
    val repeat: Any,
    @SerializedName("passthroughType")
    val passthroughType: String,
)
