package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 用来提取金额的正则及分组
 *
 */
data class MoneyExtractPattern(
    @SerializedName("pattern")
    val pattern: String,
    @SerializedName("group")
    val group: Int
)
