package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 用来判定词语是否无意义的规则
 *
 */
data class MeaninglessWordCheckRule(
    @SerializedName("patterns")
    val patterns: List<Patterns>?
)
