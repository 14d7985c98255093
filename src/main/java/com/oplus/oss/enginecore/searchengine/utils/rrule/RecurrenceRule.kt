package com.oplus.oss.enginecore.searchengine.utils.rrule

/**
 * RFC 5545 repeat rule; absent parts are null.
 */
data class RecurrenceRule(
    val freq: FreqType,
    val interval: RulePart<Int>? = null,
    val count: RulePart<Int>? = null,
    val until: RulePart<String>? = null,
    val byMonth: RulePart<String>? = null,
    val byWeekNo: RulePart<Int>? = null,
    val byMonthDay: RulePart<String>? = null,
    val byYearDay: RulePart<String>? = null,
    val byDay: RulePart<String>? = null,
    val bySetPos: RulePart<String>? = null
)
