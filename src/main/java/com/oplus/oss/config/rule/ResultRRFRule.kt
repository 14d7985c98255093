package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 检索结果RRF排序规则
 */
data class ResultRRFRule (
    @SerializedName("rrfParams") val rrfParams: Map<String, RRFParams>,
    @SerializedName("decayFactor") val decayFactor: Double
)
