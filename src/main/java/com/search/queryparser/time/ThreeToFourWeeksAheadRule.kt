/*
 * Builds a fixed window from 00:00 twenty-one days ahead to 23:59 of the day twenty-seven days
 * ahead, tagged "8.7"; only the match position comes from the query.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 8.7之后3到4周，正方向
 */
internal object ThreeToFourWeeksAheadRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val todayDate = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val startTime = todayDate.plusWeeks(3)
        val endTime = todayDate.plusWeeks(4).minusMinutes(1)

        val startIdx = match.range.first
        val endIdx = match.range.last

        return ParseTimeInfo(startTime, endTime, startIdx, endIdx, "8.7", "RELATIVEDATE")
    }
}
