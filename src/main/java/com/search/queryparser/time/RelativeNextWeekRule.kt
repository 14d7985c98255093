/*
 * Maps a "next week" match to the following Monday 00:00 through the following Sunday 23:59, using
 * the Monday-to-Sunday week that with(DayOfWeek.MONDAY) adjusts within.
 */
package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 下周 → 下周一至下周日
 */
internal object RelativeNextWeekRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val now = LocalDateTime.now()
        val startOfThisWeek = now.with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS).withHour(0).withMinute(0)
        // Seven days after this Monday is next Monday; one more week minus a minute lands on next
        // Sunday 23:59.
        val startOfNextWeek = startOfThisWeek.plusDays(7)
        val endOfNextWeek = startOfNextWeek.plusWeeks(1).minusMinutes(1)
        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(startOfNextWeek, endOfNextWeek, startIdx, endIdx, "8.3.6", "RELATIVEDATE")
    }
}
