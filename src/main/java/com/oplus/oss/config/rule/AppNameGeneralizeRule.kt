/*
 * Pairs generalize patterns with escape names; Gson fills each from the JSON key of the same name.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class AppNameGeneralizeRule(
    @SerializedName("generalizePatterns") val generalizePatterns: List<GeneralizePattern>,
    @SerializedName("escapeNames") val escapeNames: List<String>
)
