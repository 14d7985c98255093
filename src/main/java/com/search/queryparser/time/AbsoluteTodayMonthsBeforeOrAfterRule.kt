/*
 * Shifts today's date by the first group's count of months, backward when TimeStringUtils.isBefore
 * accepts the second group and forward otherwise, returning that one day as 00:00 to 23:59.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteTodayMonthsBeforeOrAfterRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (offsetStr, dir) = match.destructured
        val offset = offsetStr.toLong()

        val base = LocalDateTime.of(
            LocalDateTime.now().year,
            LocalDateTime.now().month,
            LocalDateTime.now().dayOfMonth,
            0, 0
        )
        // plusMonths and minusMonths clamp the day, so from the 31st one month back into a 30-day
        // month lands on the 30th.
        val start = if (TimeStringUtils.isBefore(dir))
            base.minusMonths(offset) else base.plusMonths(offset)
        val end = start.plusDays(1).minusMinutes(1)

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "0.1.1",
            matchType = "ABSOLUTEDATE"
        )
    }
}
