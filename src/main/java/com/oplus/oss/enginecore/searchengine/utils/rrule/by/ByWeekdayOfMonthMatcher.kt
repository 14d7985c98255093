/*
 * Matches BYDAY entries such as MO, 2TU or -1FR, each split into a two-letter weekday and an
 * optional signed position. The checked date's weekday is put in the same two-letter form, and its
 * position is the nth such weekday in the month. A bare weekday matches any position; an unset
 * value passes every date.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

internal class ByWeekdayOfMonthMatcher : ByMatcher<String>() {
    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            val bydays = it.split(",").map { day ->
                if (day.length > 2) {
                    // For -1FR, posStr is FR and dayPos is -1; an entry without a number gets
                    // position 0.
                    val posStr = day.substring(day.length - 2)
                    val dayPos = day.substring(0, day.length - 2).toInt()
                    return@map posStr to dayPos
                } else {
                    return@map day to 0
                }
            }
            var currentDayOfWeek =
                dateTime.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US).uppercase(Locale.ROOT)
            // 只取星期缩写的前两个字母，如 MO、TU
            if (currentDayOfWeek.length > 2) {
                currentDayOfWeek = currentDayOfWeek.substring(0, 2)
            }
            // Position is the nth occurrence of this weekday in the month, independent of the
            // locale's first day of week.
            val currentWeekOfMonth =
                (dateTime.dayOfMonth - 1) / 7 + 1
            // Occurrences of this weekday in the month: day 29 of a 31-day month is occurrence 5,
            // and (31 - 29) / 7 adds none, giving 5.
            val weeksInCurrentMonth =
                currentWeekOfMonth + (dateTime.toLocalDate().lengthOfMonth() - dateTime.dayOfMonth) / 7
            bydays.forEach { bydayPair ->
                if (currentDayOfWeek == bydayPair.first) {
                    var weekPos = bydayPair.second
                    if (weekPos == 0) return true
                    if (weekPos < 0) {
                        // Negative positions count back from the month end: with 5 occurrences,
                        // -1 becomes 5 and -2 becomes 4.
                        weekPos += 1 + weeksInCurrentMonth
                    }
                    if (currentWeekOfMonth == weekPos) {
                        return true
                    }
                }
            }
            // No entry named this weekday at a matching position.
            return false
        }
        return true
    }
}
