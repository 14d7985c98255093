/*
 * Holds one calendar to-do record that Gson builds from JSON, matching each property to the key
 * named in its SerializedName annotation.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class CalendarTodoMetaData(
    @SerializedName("star") val star: Int,
    @SerializedName("createTime") val createTime: String,
    @SerializedName("startTime") val startTime: String?,
    @SerializedName("lastModifyTime") val lastModifyTime: String,
    @SerializedName("finishTime") val finishTime: String?,
    @SerializedName("isFinish") val isFinish: Boolean,
    @SerializedName("repeat") val repeat: Any?,
    @SerializedName("timezone") val timezone: Map<String, Any>?,
    @SerializedName("remindTimes") val remindTimes: List<String>?,
    @SerializedName("passthroughType") val passthroughType: String
)
