package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * 商户泛化匹配规则
 */
data class MerchantGeneralizationRule(
    @SerializedName("pattern")
    val pattern: String,
    @SerializedName("merchants")
    val merchants: List<String>
)
