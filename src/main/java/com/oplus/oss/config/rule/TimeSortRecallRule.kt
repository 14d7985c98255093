package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 时间排序召回规则配置实体类
 * 定义基于时间字段的召回策略配置
 */
data class TimeSortRecallRule(
    @SerializedName("resourceContentPatterns")
    val resourceContentPatterns: Map<String, TimeSortResourcePattern>,
    @SerializedName("maxRecallLimit")
    val maxRecallLimit: Int = 20,
)
