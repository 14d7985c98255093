/*
 * Maps an "n days ahead" match to a seven-day window of whole days that begins n days after today.
 * The number comes from group 1.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 从今天往后推n天开始、跨度7天的时间段
 */
object RelativeDaysAheadRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 提取日期数字
        val number = TimeStringUtils.timeStringToInt(result.destructured.match.groupValues[1])
        // 相对时间规则
        //基于开始时间往后推n天
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val timeStart = now.plusDays(number.toLong() )
        // With n = 3 on the 20th, the span is the 23rd 00:00 to the 29th 23:59, and n = 0 starts
        // the window today.
        val endTime = now.plusDays(number.toLong() + 7 ).minusMinutes(1 )
        return ParseTimeInfo(
            timeStart,
            endTime,
            result.range.first,
            result.range.last,
            "7.6",
            "RELATIVEDATE"
        )
    }
}
