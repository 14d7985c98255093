package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 这周 / 上周 / 下下周 → 那一周的周一 00:00 至周日 23:59（8.3.4、8.3.5、8.2）
 */
internal class RelativeWeekRule(private val weeks: Long, private val ruleName: String) : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val startOfWeek = LocalDateTime.now().with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS).plusWeeks(weeks)
        val endOfWeek = startOfWeek.plusWeeks(1).minusMinutes(1)
        return ParseTimeInfo(startOfWeek, endOfWeek, match.range.first, match.range.last, ruleName, "RELATIVEDATE")
    }
}
