/*
 * Covers the current day from 00:00 to 23:59. Only the match's position is used, not its text.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

//当天 0点 到 23:59
internal object RelativePeriodOfDayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // Built from today's date fields, so the time part is midnight.
        val startTime = LocalDateTime.of(
            LocalDateTime.now().year, LocalDateTime.now().month,
            LocalDateTime.now().dayOfMonth, 0, 0
        )
        return ParseTimeInfo(
            startTime = startTime,
            endTime = startTime.plusDays(1).minusMinutes(1),
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "7.2.4",
            matchType = "RELATIVEDATE"
        )
    }
}
