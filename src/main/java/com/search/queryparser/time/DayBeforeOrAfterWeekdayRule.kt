package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 本周某天 → 从该天前一天开始到该天结束，8.3.7.0
 */
internal object DayBeforeOrAfterWeekdayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (_, weekday) = match.destructured
        val now = LocalDateTime.now()
        // Holds this week's Monday at midnight plus the weekDayToInt offset in days, so it is the
        // target day's start rather than the week's.
        val startOfThisWeek = now.with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS).withHour(0).withMinute(0).plusDays(
            TimeStringUtils.weekDayToInt(weekday).toLong())
        val startOfTarget = startOfThisWeek.minusDays(1)
        val endOfTarget = startOfThisWeek.plusDays(1).minusMinutes(1)
        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(startOfTarget, endOfTarget, startIdx, endIdx, "8.3.7.0", "RELATIVEDATE")
    }
}
