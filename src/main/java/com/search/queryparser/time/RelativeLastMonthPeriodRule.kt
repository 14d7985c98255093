/*
 * Turns a match naming the start, middle or end of the month one or two months back into a start
 * and end time. The first capture group sets the month offset and the second picks the part. Each
 * part is a fixed span of days that ends one minute before the next span's midnight.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

//上个月初 上个月底
internal object RelativeLastMonthPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val lastMonthString = result.destructured.component1()
        val thisMonthString = result.destructured.component2()
        //上个月几月
        val monthOffSet = when (lastMonthString) {
            "上上个", "上上" -> 2
            "上个", "上" -> 1
            else -> {
                // Any other prefix makes the rule throw instead of returning null.
                throw java.lang.IllegalArgumentException("Unexpected value: $lastMonthString")
            }
        }
        val year = LocalDateTime.now().minusMonths(monthOffSet.toLong()).year
        val month = LocalDateTime.now().minusMonths(monthOffSet.toLong()).month



        val firstDay = LocalDateTime.of(year, month, 1, 0, 0)//月的第一天
        val thirdDay = LocalDateTime.of(year, month, 11, 0, 0)//月的第11天
        val middleDay = LocalDateTime.of(year, month, 21, 0, 0)//月的第21天

        //结束时间当月的最后一日的最后一分钟
        val lastDay = LocalDateTime.of(year, month, 1, 0, 0).plusMonths(1).minusMinutes(1)//月的最后一天

        // For example, with offset 1 in March, "中旬" gives 11 February 00:00 to 20 February 23:59.
        // Text not listed here falls back to the whole month.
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
            ruleName = "9.2.0",
            matchType = "RELATIVEDATE"
        )
    }
}
