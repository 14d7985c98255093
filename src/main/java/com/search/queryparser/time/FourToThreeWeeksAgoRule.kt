/*
 * Builds a fixed window from 00:00 twenty-eight days ago to 23:59 of the day twenty-two days ago,
 * tagged "8.6"; the query only supplies the match indices.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 8.6 = 前四至前三星期
 */
internal object FourToThreeWeeksAgoRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val todayDate = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val startTime = todayDate.minusWeeks(4)
        val endTime = todayDate.minusWeeks(3).minusMinutes(1)

        val startIdx = match.range.first
        val endIdx = match.range.last

        return ParseTimeInfo(startTime, endTime, startIdx, endIdx, "8.6", "RELATIVEDATE")
    }
}
