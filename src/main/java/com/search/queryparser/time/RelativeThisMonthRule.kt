/*
 * Covers the current calendar month, from its first day at 00:00 to its last day at 23:59.
 */
package com.search.queryparser.time

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

//本月 这个月
internal object RelativeThisMonthRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val start = LocalDateTime.now().withDayOfMonth(1)
            .truncatedTo(ChronoUnit.DAYS)

        // Adding a month and then removing one minute gives the month's last minute whatever its
        // length, e.g. 28 February 23:59 in a non-leap year.
        val end = start.plusMonths(1).minusMinutes(1)
        return ParseTimeInfo(
            startTime = start,
            endTime = end,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "9.1",
            matchType = "RELATIVEDATE"
        )
    }
}
