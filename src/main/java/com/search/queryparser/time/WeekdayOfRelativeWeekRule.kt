package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 这周三 / 上周三 / 下周三 → 该天一整天；这周末 / 上周末 / 下周末 → 那周的周六、周日
 * （8.3.1、8.3.1.0、8.3.2、8.3.2.0、8.3.3、8.3.3.0）
 */
internal class WeekdayOfRelativeWeekRule(private val weeks: Long, private val ruleName: String) : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (_, _, weekday) = match.destructured
        val day = LocalDateTime.now().with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS).plusWeeks(weeks)
            .plusDays(TimeStringUtils.weekDayToInt(weekday).toLong())
        // 周末 is 末 → Sunday; like 8.3.7.0 the range then starts the day before.
        val startTime = if (weekday == "末") day.minusDays(1) else day
        return ParseTimeInfo(startTime, day.plusDays(1).minusMinutes(1), match.range.first, match.range.last, ruleName, "RELATIVEDATE")
    }
}
