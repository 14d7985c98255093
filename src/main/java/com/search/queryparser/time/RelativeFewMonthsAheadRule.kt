/*
 * Maps a match to a fixed month-long window three to four months ahead of today's midnight,
 * ignoring its captured groups; it is tagged "9.7" and keeps the match's character span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeFewMonthsAheadRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val today = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth,0,0)
        val startTime = today.plusMonths(3L)
        // On the 15th the window runs from the 15th three months ahead to 23:59 on the 14th four
        // months ahead.
        val endTime = today.plusMonths(4L).minusMinutes(1)
        val backupStart = result.range.first
        val backupEnd = result.range.last
        return ParseTimeInfo(startTime, endTime, backupStart, backupEnd, "9.7", "RELATIVEDATE")
    }
}
