package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

internal class ByWeekdayOfMonthMatcher : ByMatcher<String>() {
    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            val bydays = it.split(",").map { day ->
                if (day.length > 2) {
                    // Entries such as "2TU" or "-1MO" split into the last two letters as the
                    // weekday code and the leading number as the position.
                    val posStr = day.substring(day.length - 2)
                    val dayPos = day.substring(0, day.length - 2).toInt()
                    return@map posStr to dayPos
                } else {
                    // A bare code like "MO" gets position 0, so every such weekday in the month
                    // matches.
                    return@map day to 0
                }
            }
            var currentDayOfWeek =
                dateTime.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US).uppercase(Locale.ROOT)
            // 只取星期缩写的前两个字母，如 MO、TU
            if (currentDayOfWeek.length > 2) {
                currentDayOfWeek = currentDayOfWeek.substring(0, 2)
            }
            // Week-of-month numbering follows the default locale's first day of week, so the same
            // date can get different week numbers on different devices.
            val currentWeekOfMonth =
                dateTime.get(WeekFields.of(Locale.getDefault()).weekOfMonth())
            val weeksInCurrentMonth = weeksInMonth(dateTime)
            bydays.forEach { bydayPair ->
                if (currentDayOfWeek == bydayPair.first) {
                    var weekPos = bydayPair.second
                    if (weekPos == 0) return true
                    if (weekPos < 0) {
                        // Negative positions count back from the month end: with 5 weeks, -1
                        // becomes 5 and -2 becomes 4.
                        weekPos += 1 + weeksInCurrentMonth
                    }
                    if (currentWeekOfMonth == weekPos) {
                        return true
                    }
                }
            }
            return false
        }
        return true
    }

    fun weeksInMonth(time: ZonedDateTime): Int {
        val weekFields = WeekFields.of(Locale.getDefault())
        val yearMonth = YearMonth.of(time.year, time.month)

        val firstDayOfMonth = yearMonth.atDay(1)
        val lastDayOfMonth = yearMonth.atEndOfMonth()

        val lastWeek: Int = lastDayOfMonth.get(weekFields.weekOfMonth())

        // Adds one week when the month does not begin on the locale's first weekday; for example,
        // a last-day week number of 5 gives 6.
        return if (firstDayOfMonth.dayOfWeek != weekFields.firstDayOfWeek) {
            lastWeek + 1
        } else {
            lastWeek
        }
    }
}
