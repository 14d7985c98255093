/*
 * Builds a winter or summer vacation span for a year written either as digits or as a relative
 * word. The year is settled first. The vacation word then sets the start month and the length in
 * months.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal class AbsoluteRelativeYearVacationRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (year, timeV) ->
            // 数字年份：两位数补全为20xx；非数字年份按相对当前年计算
            val yearInt = if (year.any { it.isDigit() } && year.length > 2) {
                year.toInt()
            } else if (year.any { it.isDigit() } && year.length <= 2) {
                year.toInt() + 2000
            } else if (year.none { it.isDigit() }) {
                TimeStringUtils.yearToInt(year) + LocalDateTime.now().year
            } else {
                LocalDateTime.now().year
            }
            // 寒假从1月开始，暑假从6月开始
            val monthStart = when (timeV) {
                "寒假" -> 1
                "暑假" -> 6
                else -> 0
            }
            val monthLen = when (timeV) {
                "暑假" -> 3
                "寒假" -> 2
                else -> 0
            }
            // For 2023, winter runs January 1 to February 28 23:59 and summer runs June 1 to
            // August 31 23:59.
            val startTime = LocalDateTime.of(yearInt, monthStart, 1, 0, 0)
            val endTime = startTime.plusMonths(monthLen.toLong()).minusMinutes(1)
            return ParseTimeInfo(startTime, endTime, res.range.first, res.range.last, "5.2.2.0", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteRelativeYearVacationRule()
    }
}
