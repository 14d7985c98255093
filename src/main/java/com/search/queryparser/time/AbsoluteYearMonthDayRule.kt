/*
 * Turns year, month and day groups into the single day from 00:00 to 23:59, falling back to the
 * whole month when the day does not exist; both outcomes carry rule "1.1".
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

/**
 * 绝对时间规则 - 表达: 2024-12-01
 */
internal object AbsoluteYearMonthDayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (yearStr, monthStr, dayStr) = match.destructured

        // A two-digit year has 2000 added; any other length is used as written.
        val year = if (yearStr.length == 2) {
            yearStr.toInt() + 2000
        } else {
            yearStr.toInt()
            }

        try {
            val start = LocalDateTime.of(year, monthStr.toInt(), dayStr.toInt(), 0, 0)
            val end = start.plusDays(1).minusMinutes(1)
            return ParseTimeInfo(
                start,
                end,
                match.range.first,
                match.range.last,
                ruleName = "1.1",// 1.1Absolute_Month
                matchType = "ABSOLUTEDATE"
            )
        } catch (e: DateTimeException) {
            // 日期无效时按整月处理
            val start = LocalDateTime.of(year, monthStr.toInt(), 1, 0, 0)
            // Reached for a day such as 31 in a 30-day month; an invalid month throws again from
            // the line above and is not caught here.
            val end = start.plusMonths(1).minusMinutes(1)

            return ParseTimeInfo(
                start,
                end,
                match.range.first,
                match.range.last,
                ruleName = "1.1",// 1.1Absolute_Month
                matchType = "ABSOLUTEDATE"
            )
        }


    }
}
