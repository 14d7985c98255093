/*
 * Passes a date whose day of month is in the comma-separated value; an unset value passes every
 * date.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.YearMonth
import java.time.ZonedDateTime

internal class ByMonthDayMatcher : ByMatcher<String>() {
    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            val daysInMonth = YearMonth.of(dateTime.year, dateTime.month).lengthOfMonth()
            val bymonthday = it.split(",").map { day ->
                var d = day.toInt()
                if (d < 0) {
                    // Negative entries count back from the month end, so -1 becomes 31 in January
                    // and 28 in February 2023.
                    d += daysInMonth + 1
                }
                d
            }
            return bymonthday.contains(dateTime.dayOfMonth)
        }
        return true
    }
}
