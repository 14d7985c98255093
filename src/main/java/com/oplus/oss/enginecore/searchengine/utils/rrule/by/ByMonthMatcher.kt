/*
 * Passes a date whose month number (1–12) appears in the comma-separated value; an unset value
 * passes every date.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.ZonedDateTime

internal class ByMonthMatcher : ByMatcher<String>() {
    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            val bymonth = it.split(",").map { month ->
                month.toInt()
            }
            return bymonth.contains(dateTime.monthValue)
        }
        return true
    }
}
