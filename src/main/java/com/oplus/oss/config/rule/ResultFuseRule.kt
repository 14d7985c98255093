package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 检索结果融合规则
 */
data class ResultFuseRule (
    @SerializedName("vectorValuableChunkThreshold")
    val vectorValuableChunkThreshold: Double,
    @SerializedName("vectorValuableDocThreshold")
    val vectorValuableDocThreshold: Double,
    @SerializedName("titlePioneerResources")
    val titlePioneerResources: List<String>
)
