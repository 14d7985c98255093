package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * OSS 泛化匹配规则
 */
data class GeneralizePattern(
    @SerializedName("pattern")
    val pattern: String,
    @SerializedName("replacements")
    val replacements: List<String>
)
