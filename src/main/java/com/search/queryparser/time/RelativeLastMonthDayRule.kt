package com.search.queryparser.time

import java.time.LocalDateTime

//上个月2号 上个月30号
//上上个月2号 上上个月30号
internal object RelativeLastMonthDayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val lastMonthString = result.destructured.component1()
        val dayOfMonth = result.destructured.component2()
        // Only "上上" (two months back) and "上" (one month back) are accepted. Any other text
        // throws.
        val monthOffSet = when (lastMonthString) {
            "上上" -> 2
            "上" -> 1
            else -> {
                throw java.lang.IllegalArgumentException("Unexpected value: $lastMonthString")
            }
        }
        //往前偏移后的月份中指定日的0点
        val startOfMonth = LocalDateTime.of(
            LocalDateTime.now().year, LocalDateTime.now().month,
            1, 0, 0
        ).minusMonths(monthOffSet.toLong()).withDayOfMonth(
            TimeStringUtils.dayOfMonthStringToInt(dayOfMonth)
        )
        //开始时间为往前偏移后的月份中该日的0点
        val start = startOfMonth
        //结束时间为该日的最后一分钟
        val end = startOfMonth.plusDays(1).minusMinutes(1)

        // For example, in May with day 2 and offset 1, the month is moved back to April first and
        // then the day is set, giving 2 April 00:00 to 2 April 23:59.
        return ParseTimeInfo(
            startTime = start,
            endTime = end,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "9.2.0.0",
            matchType = "RELATIVEDATE"
        )
    }
}
