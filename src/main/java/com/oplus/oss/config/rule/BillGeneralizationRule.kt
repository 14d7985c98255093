/*
 * Holds merchant generalization rules and a two-level string category map, which Gson reads from
 * JSON keys of the same names.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class BillGeneralizationRule(
    @SerializedName("merchantGeneralizations") val merchantGeneralizations: List<MerchantGeneralizationRule>,
    @SerializedName("categoryMap") val categoryMap: Map<String, Map<String, String>>
)
