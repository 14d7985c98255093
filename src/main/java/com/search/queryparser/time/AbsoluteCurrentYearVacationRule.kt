/*
 * Gives the current year's winter or summer vacation as a span of whole months. The matched word
 * picks both the first month and how many months the span covers.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal class AbsoluteCurrentYearVacationRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (timeV) ->
            // 寒假从1月开始，暑假从6月开始
            val monthStart = when (timeV) {
                "寒假" -> 1
                "暑假" -> 6
                else -> 0
            }
            // Winter covers January and February. Summer covers June through August.
            val monthLen = when (timeV) {
                "暑假" -> 3
                "寒假" -> 2
                else -> 0
            }
            val startTime = LocalDateTime.of(LocalDateTime.now().year, monthStart, 1, 0, 0)
            // Summer ends at September 1 minus one minute, August 31 23:59. Winter ends at 23:59
            // on February's last day.
            val endTime = startTime.plusMonths(monthLen.toLong()).minusMinutes(1)
            return ParseTimeInfo(startTime, endTime, res.range.first, res.range.last, "5.2.3", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteCurrentYearVacationRule()
    }
}
