/*
 * Resolves a given day in the month one or two months ahead and covers that day from 00:00 to
 * 23:59. The prefix in the first capture group sets the offset and the second group holds the day
 * text.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

//下个月2号 下个月30号
//下下个月2号 下下个月30号
internal object RelativeNextMonthDayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val lastMonthString = result.destructured.component1()
        val dayOfMonth = result.destructured.component2()
        val monthOffSet = when (lastMonthString) {
            "下下" -> 2
            "下" -> 1
            else -> {
                throw java.lang.IllegalArgumentException("Unexpected value: $lastMonthString")
            }
        }
        //往后偏移后的月份中指定日的0点
        val startOfMonth = LocalDateTime.of(
            LocalDateTime.now().year, LocalDateTime.now().month,
            1, 0, 0
        ).plusMonths(monthOffSet.toLong()).withDayOfMonth(
            TimeStringUtils.dayOfMonthStringToInt(dayOfMonth)
        )
        //开始时间为往后偏移后的月份中该日的0点
        val start = startOfMonth
        //结束时间为该日的最后一分钟
        val end = startOfMonth.plusDays(1).minusMinutes(1)

        return ParseTimeInfo(
            startTime = start,
            endTime = end,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "9.3.0.0",
            matchType = "RELATIVEDATE"
        )
    }
}
