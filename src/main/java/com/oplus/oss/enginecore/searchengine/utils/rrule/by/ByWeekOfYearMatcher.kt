/*
 * Passes a date whose week of year, under the default locale's week rules, equals value; an unset
 * value passes every date, and results can change with the device locale.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.WeekFields
import java.util.Locale

internal class ByWeekOfYearMatcher : ByMatcher<Int>() {
    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            val totalWeeks = weeksInYear(dateTime.year)
            var rawWeekOfYear = it
            // Negative values count back from the last week, taken as the week of December 31:
            // with 52 weeks, -1 becomes 52.
            if (rawWeekOfYear < 0) rawWeekOfYear += 1 + totalWeeks
            val weekOfYear =
                dateTime.get(WeekFields.of(Locale.getDefault()).weekOfYear())
            return rawWeekOfYear == weekOfYear
        }
        return true
    }

    /**
     * 计算给定年份的总星期数（12月31日所在的周数）。
     * @param year 年份，例如 2024
     * @return 该年份的总星期数
     */
    fun weeksInYear(year: Int): Int {
        val weekFields = WeekFields.of(Locale.getDefault())
        val date = LocalDate.of(year, 12, 31)
        return date.get(weekFields.weekOfYear())
    }
}
