/*
 * Vector recall parameters read from JSON through Gson. topK and limit default to -1, and
 * fieldNames defaults to null.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.google.gson.annotations.SerializedName

data class VectorParamEntity(
    @field:SerializedName(value = "fieldNames") var fieldNames: MutableList<String>? = null,
    @field:SerializedName(value = "topK") val topK: Int = -1,
    @field:SerializedName(value = "limit") var limit: Float = -1f
)
