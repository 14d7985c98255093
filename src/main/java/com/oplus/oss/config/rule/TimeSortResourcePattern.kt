package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 时间排序资源模式配置实体类
 * 定义特定资源的时间字段和匹配条件
 */
data class TimeSortResourcePattern(
    @SerializedName("contentPatterns")
    val contentPatterns: Map<String, List<String>>, // 内容模式
    @SerializedName("fields")
    val fields: List<String>,
    @SerializedName("timeFields")
    val timeFields: List<String>, // 时间字段
    @SerializedName("maxRecallLimit")
    val maxRecallLimit: Int = 5, //最大召回数量
)
