/*
 * Builds a three-week window around today, from 00:00 fourteen days ago through 23:59 six days
 * from now (today plus seven days, minus a minute), tagged "8.8".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 前两周至后一周
 */
internal object TwoWeeksAgoToOneWeekRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val todayDate = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val startTime = todayDate.minusWeeks(2)
        val endTime = todayDate.plusWeeks(1).minusMinutes(1)

        val startIdx = match.range.first
        val endIdx = match.range.last

        return ParseTimeInfo(startTime, endTime, startIdx, endIdx, "8.8", "RELATIVEDATE")
    }
}
