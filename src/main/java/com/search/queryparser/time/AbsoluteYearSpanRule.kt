/*
 * Converts next-N-years and past-N-years phrases into spans anchored at today. Future spans start
 * tomorrow at 00:00. Past spans end yesterday at 23:59.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 未来N年、过去N年、前N年
internal class AbsoluteYearSpanRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (time, timeV) ->
            val todayStart = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
            val startTimeAndEndTime = when (time) {
                "未来" -> (todayStart.plusDays(1) to todayStart.plusYears(timeV.toLongOrNull() ?: 0).minusMinutes(1))
                "前" -> (LocalDateTime.now().minusYears(timeV.toLongOrNull() ?: 0) to todayStart.minusMinutes(1))
                "过去" -> (LocalDateTime.now().minusYears(timeV.toLongOrNull() ?: 0) to todayStart.minusMinutes(1))
                else -> (todayStart.plusDays(1) to todayStart.plusYears(1).minusMinutes(1))
            }
            return ParseTimeInfo(startTimeAndEndTime.first, startTimeAndEndTime.second, res.range.first, res.range.last, "6.1.0.0", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteYearSpanRule()
    }
}
