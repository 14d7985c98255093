/*
 * Splits the current month into three parts, days 1 to 10, 11 to 20, and 21 to the end, and
 * returns the part named by the second capture group. Any other text gives the whole month.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

//本月的月初、中旬、月底等
internal object RelativeThisMonthPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val thisMonthString = result.destructured.component2()
        val year = LocalDateTime.now().year
        val month = LocalDateTime.now().month
        val firstDay = LocalDateTime.of(year, month, 1, 0, 0)//月的第一天
        val thirdDay = LocalDateTime.of(year, month, 11, 0, 0)//月的第11天
        val middleDay = LocalDateTime.of(year, month, 21, 0, 0)//月的第21天

        //结束时间当月的最后一日的最后一分钟
        val lastDay = LocalDateTime.of(year, month, 1, 0, 0).plusMonths(1).minusMinutes(1)//月的最后一天

        // Each earlier part ends one minute before the next part's midnight. For example, "上旬" in
        // April is 1 April 00:00 to 10 April 23:59, and "下旬" is 21 April 00:00 to 30 April 23:59.
        val (start, timeEnd) = when (thisMonthString) {
            "初", "上旬", "月初" -> firstDay to thirdDay.minusMinutes(1)
            "中旬" -> thirdDay to middleDay.minusMinutes(1)
            "底", "末", "下旬", "月底", "月末" -> middleDay to lastDay
            else -> firstDay to lastDay
        }

        return ParseTimeInfo(
            startTime = start,
            endTime = timeEnd,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "9.1.0",
            matchType = "RELATIVEDATE"
        )
    }
}
