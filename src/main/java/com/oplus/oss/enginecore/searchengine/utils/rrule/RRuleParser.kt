package com.oplus.oss.enginecore.searchengine.utils.rrule

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByMonthDayMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByMonthMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByWeekOfYearMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByWeekdayOfMonthMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByYearDayMatcher
import java.util.Locale

/**
 * Reads repeat rules such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=20250101T000000Z".
 */
object RRuleParser {
    private const val TAG = "RRuleParser"

    /**
     * The rule's NAME=value parts by upper-case name, in rule order; null for an empty rule.
     * A leading "RRULE:" is dropped.
     */
    @JvmStatic
    fun parseRRule(rule: String?): Map<String, String>? {
        if (rule.isNullOrBlank()) {
            return null
        }
        val parts = LinkedHashMap<String, String>()
        rule.trim().removePrefix("RRULE:").split(";").forEach { part ->
            val index = part.indexOf('=')
            if (index > 0) {
                parts[part.substring(0, index).trim().uppercase(Locale.ROOT)] = part.substring(index + 1).trim()
            }
        }
        return parts.ifEmpty { null }
    }

    /**
     * Null when the rule is empty, has no known FREQ, or a number part is malformed.
     */
    @JvmStatic
    fun parse(rule: String?): RecurrenceRule? {
        val parts = parseRRule(rule) ?: return null
        return try {
            val freq = FreqType.valueOf(parts["FREQ"]?.uppercase(Locale.ROOT) ?: return null)
            RecurrenceRule(
                freq = freq,
                interval = parts["INTERVAL"]?.let { RulePart(it.toInt()) },
                count = parts["COUNT"]?.let { RulePart(it.toInt()) },
                until = parts["UNTIL"]?.let { RulePart(it) },
                byMonth = byPart(parts["BYMONTH"], 0, ByMonthMatcher()),
                byWeekNo = parts["BYWEEKNO"]?.let { value ->
                    val matcher = ByWeekOfYearMatcher().apply { this.value = value.toInt() }
                    RulePart(value.toInt(), 1, matcher)
                },
                byYearDay = byPart(parts["BYYEARDAY"], 2, ByYearDayMatcher()),
                byMonthDay = byPart(parts["BYMONTHDAY"], 3, ByMonthDayMatcher()),
                byDay = byPart(parts["BYDAY"], 4, ByWeekdayOfMonthMatcher()),
                bySetPos = parts["BYSETPOS"]?.let { RulePart(it) }
            )
        } catch (e: IllegalArgumentException) {
            // Also covers NumberFormatException.
            DmpLog.error(TAG, "parse rule failed: ${e.message}")
            null
        }
    }

    private fun byPart(value: String?, priority: Int, matcher: ByMatcher<String>): RulePart<String>? {
        value ?: return null
        matcher.value = value
        return RulePart(value, priority, matcher)
    }
}
