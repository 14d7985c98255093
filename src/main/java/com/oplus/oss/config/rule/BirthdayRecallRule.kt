/*
 * Holds birthday recall settings that Gson reads from the JSON keys named in each SerializedName
 * annotation.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * Keywords arrive as one string, while title patterns nest as a list of BirthdayTitlePattern
 * objects.
 */
data class BirthdayRecallRule(
    @SerializedName("calendarBirthdayType")
    val calendarBirthdayType: String,
    @SerializedName("calendarFieldName")
    val calendarFieldName: String,
    @SerializedName("birthdayKeywords")
    val birthdayKeywords: String,
    @SerializedName("birthdayTitlePatterns")
    val birthdayTitlePatterns: List<BirthdayTitlePattern>,
    @SerializedName("birthdayMaxRecall")
    val birthdayMaxRecall: Int
)
