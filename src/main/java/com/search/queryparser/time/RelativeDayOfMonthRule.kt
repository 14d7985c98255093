/*
 * Turns a matched day-of-month word, taken from group 1, into that whole day in the current year
 * and month, from 00:00 to 23:59.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 本月某一号的一整天
 */
object RelativeDayOfMonthRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 取出日期词
        val date = result.destructured.match.groupValues[1]
        // 获取日期
        var dayOfMonth = TimeStringUtils.dayOfMonthStringToInt(date)
        // Year and month always come from today, so the day number must exist in the current
        // month; LocalDateTime.of throws DateTimeException otherwise, for example for 31 in a
        // 30-day month.
        var startAndEndData = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, dayOfMonth, 0, 0)
        val endTime = startAndEndData.plusDays(1).minusMinutes(1)

        return ParseTimeInfo(
            startAndEndData,
            endTime,
            result.range.first,
            result.range.last,
            "7.10",
            "RELATIVEDATE"
        )
    }
}
