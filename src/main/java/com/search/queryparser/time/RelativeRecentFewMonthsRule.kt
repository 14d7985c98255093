/*
 * Maps a match to a three-month window around today, ignoring its captured groups. The result is
 * tagged "9.8" with the match's span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeRecentFewMonthsRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val today = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth,0,0)
        val startTime = today.minusMonths(2L)
        // On the 15th the window runs from the 15th two months back to 23:59 on the 14th one month
        // ahead.
        val endTime = today.plusMonths(1L).minusMinutes(1)
        val backupStart = result.range.first
        val backupEnd = result.range.last
        return ParseTimeInfo(startTime, endTime, backupStart, backupEnd, "9.8", "RELATIVEDATE")
    }
}
