package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 文档过滤规则配置类
 * 包含文档过滤、RRF扩展和分数阈值相关的所有配置项
 */
data class DocFilterRule(
    @SerializedName("querySubstringMatchThreshold") val querySubstringMatchThreshold: Double,      // 查询文本匹配阈值
    @SerializedName("queryKeywordMatchThreshold") val queryKeywordMatchThreshold: Double,           // 查询关键词匹配阈值
    @SerializedName("docChunkRecallInDocThreshold") val docChunkRecallInDocThreshold: Double,       // 单文档内切片召回阈值
    @SerializedName("docChunkRecallOverallThreshold") val docChunkRecallOverallThreshold: Double,   // 全局切片召回阈值
    @SerializedName("rrfDocBoostRatio") val rrfDocBoostRatio: Double,        // RRF文档扩展比例
    @SerializedName("targetScore") val targetScore: Int,                     // 目标分数阈值
    @SerializedName("strongRuleScore") val strongRuleScore: Int,             // 强规则分数
    @SerializedName("weakRuleScore") val weakRuleScore: Int,                 // 弱规则分数
    @SerializedName("maxChunkRecall") val maxChunkRecall: Int               // 最大切片召回数
)
