/*
 * Passes a date whose day of year is in the comma-separated value; negative entries count from the
 * year end, so -1 is 366 in a leap year.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.Year
import java.time.ZonedDateTime

internal class ByYearDayMatcher : ByMatcher<String>() {
    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            val daysInYear = Year.of(dateTime.year).length()
            val byyearday = it.split(",").map { day ->
                var d = day.toInt()
                if (d < 0) {
                    d += daysInYear + 1
                }
                d
            }
            return byyearday.contains(dateTime.dayOfYear)
        }
        return true
    }
}
