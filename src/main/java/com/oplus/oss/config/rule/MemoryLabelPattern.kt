package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * OSS 利用正则做标签识别
 */
data class MemoryLabelPattern(
    @SerializedName("name")
    val name: String,
    @SerializedName("regex")
    val regex: String,
    @SerializedName("labels")
    val labels: Map<String, List<String>>
)
