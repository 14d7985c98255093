/*
 * Maps a match to a fixed month-long window four to three months before today, ignoring its
 * captured groups; it is tagged "9.6" and keeps the match's character span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeFewMonthsAgoRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val today = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth,0,0)
        val startTime = today.minusMonths(4L)
        // Subtracting one minute closes the window at 23:59. For example, on the 15th it runs from
        // the 15th four months back to the 14th three months back.
        val endTime = today.minusMonths(3L).minusMinutes(1)
        val backupStart = result.range.first
        val backupEnd = result.range.last
        return ParseTimeInfo(startTime, endTime, backupStart, backupEnd, "9.6", "RELATIVEDATE")
    }
}
