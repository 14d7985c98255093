/*
 * Gives the whole calendar month one or two months before the current one, from its first day at
 * 00:00 to its last day at 23:59. The prefix in the first capture group chooses the offset.
 */
package com.search.queryparser.time

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

//上个月 上上个月
internal object RelativeLastMonthRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val lastMonthString = result.destructured.component1()
        val monthOffSet = when (lastMonthString) {
            "上上个", "上上" -> 2
            "上个", "上" -> 1
            else -> {
                throw java.lang.IllegalArgumentException("Unexpected value: $lastMonthString")
            }
        }
        // Midnight on the first of the current month. The offset is subtracted from both this date
        // and the next month's start, so the end always lands on the last day of the target month;
        // in March with offset 2 the span is 1 January 00:00 to 31 January 23:59.
        val thisMonth = LocalDateTime.now().withDayOfMonth(1)
            .truncatedTo(ChronoUnit.DAYS)
        val nextMonth = thisMonth.plusMonths(1)

        val start = thisMonth.minusMonths(monthOffSet.toLong())

        val end = nextMonth.minusMonths(monthOffSet.toLong()).minusMinutes(1)

        return ParseTimeInfo(
            startTime = start,
            endTime = end,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "9.2",
            matchType = "RELATIVEDATE"
        )
    }
}
