/*
 * Holds calendar condition settings that Gson fills from matching JSON keys: a keyword list, two
 * maps keyed by string and a nested RepeatQueryRule.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class CalendarConditionRule(
    @SerializedName("maxCalendarLimit")
    val maxCalendarLimit: Int,
    @SerializedName("maxTimeInDay")
    val maxTimeInDay: Int,
    @SerializedName("ruleKeywords")
    val ruleKeywords: List<String>,
    @SerializedName("rulePriorResources")
    val rulePriorResources: Map<String, Double>,
    @SerializedName("repeatKeywords")
    val repeatKeywords: Map<String, Int>,
    @SerializedName("repeatQueryRule")
    val repeatQueryRule: RepeatQueryRule
)
