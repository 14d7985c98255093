package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 应用名称嗅探规则：类型到匹配模式的映射
 */
data class SnifferAppNameRule(
    @SerializedName("version") val version: String,
    @SerializedName("typePatterns") val typePatterns: Map<String, String>
)
