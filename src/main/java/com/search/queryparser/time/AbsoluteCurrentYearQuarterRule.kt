/*
 * Reads the quarter number from the second captured group and returns that quarter of the current
 * year, running from its first month's midnight to one minute before the next quarter starts,
 * tagged 5.3 as an absolute date.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal class AbsoluteCurrentYearQuarterRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (_, timeV) ->
            val quarterNum = TimeStringUtils.timeStringToInt(timeV)
            // Quarter 2 gives month 3*2-2 = 4, so the span is April 1 00:00 to June 30 23:59.
            val startTime = LocalDateTime.of(LocalDateTime.now().year, 3 * quarterNum - 2, 1, 0, 0)
            val endTime = startTime.plusMonths(3).minusMinutes(1)
            return ParseTimeInfo(startTime, endTime, res.range.first, res.range.last, "5.3", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteCurrentYearQuarterRule()
    }
}
