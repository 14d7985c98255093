/*
 * Maps an "n days ago" match to a seven-day window of whole days whose last day lies n days before
 * today. The number comes from group 1.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 以今天往前推n天为终点、跨度7天的时间段
 */
object RelativeDaysAgoRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 提取日期数字
        val number = TimeStringUtils.timeStringToInt(result.destructured.match.groupValues[1])
        // 相对时间规则
        //基于开始时间往前推n天
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        // With n = 3 on the 20th, start is 20 - 10 + 1 = 11th 00:00 and the end is the 17th 23:59,
        // seven days ending three days before today.
        val timeStart = now.minusDays(7 + number.toLong()).plusDays(1)
        val endTime = now.minusDays(number.toLong()).plusDays(1).minusMinutes(1 )

        return ParseTimeInfo(
            timeStart,
            endTime,
            result.range.first,
            result.range.last,
            "7.5",
            "RELATIVEDATE"
        )
    }
}
