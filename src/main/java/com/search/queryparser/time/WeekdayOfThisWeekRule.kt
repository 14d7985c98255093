/*
 * Maps a weekday of the current Monday-based week to that single day, 00:00 to 23:59, tagged
 * "8.3.7"; the day is this Monday plus the weekDayToInt offset.
 */
package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 本周某天 → 该天一整天，8.3.7
 */
internal object WeekdayOfThisWeekRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (_, weekday) = match.destructured
        val now = LocalDateTime.now()
        val startOfThisWeek =
            now.with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS).withHour(0).withMinute(0).plusDays(
                TimeStringUtils.weekDayToInt(weekday).toLong())
        // One day minus a minute keeps the end on the same date at 23:59.
        val endOfThisWeek = startOfThisWeek.plusDays(1).minusMinutes(1)
        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(startOfThisWeek, endOfThisWeek, startIdx, endIdx, "8.3.7", "RELATIVEDATE")
    }
}
