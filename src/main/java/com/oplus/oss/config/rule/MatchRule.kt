package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * OSS 正则匹配规则，带分数与类型
 *
 */
data class MatchRule(
    @SerializedName("regex")
    val regex: String,
    @SerializedName("score")
    val score: Int,
    @SerializedName("type")
    val type: Int
)
