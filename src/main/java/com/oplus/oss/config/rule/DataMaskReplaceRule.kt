package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * Data Masking 替换规则
 */
data class DataMaskReplaceRule(
    @SerializedName("illegalStringMap") val illegalStringMap: Map<String, String>,
    @SerializedName("streamReplaceRules") val streamReplaceRules: List<StreamReplaceRuleConfig>? = null
)
