/*
 * Covers one day of the current month from 00:00 to 23:59, taking the day from the second capture
 * group; the first group is not read.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

//本月指定日期
internal object RelativeThisMonthDayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // LocalDateTime.of throws DateTimeException when the day is not valid for the current
        // month, for example day 31 in April.
        val dayOfMonth = result.destructured.component2()

        //开始时间为当月指定日的0点
        val start = LocalDateTime.of(
            LocalDateTime.now().year, LocalDateTime.now().month,
            TimeStringUtils.dayOfMonthStringToInt(dayOfMonth), 0, 0
        )
        //结束时间为当日的最后一分钟
        val end = start.plusDays(1).minusMinutes(1)

        return ParseTimeInfo(
            startTime = start,
            endTime = end,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "9.1.0.0",
            matchType = "RELATIVEDATE"
        )

    }
}
