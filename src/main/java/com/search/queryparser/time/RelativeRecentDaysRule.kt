/*
 * Maps a day count in group 2 to a span reaching that many whole days before and after today,
 * today included. Text that is not plain digits counts as 0, which gives today alone.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 从今天往前推n天开始、到今天往后推n天结束的时间段
 */
object RelativeRecentDaysRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 取出关键时间
        val keyTime = result.destructured.match.groupValues[2]
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val relativeTime = keyTime.toLongOrNull() ?: 0L
        // 对时间进行减法,往前推几天
        var endTime = now.minusDays(relativeTime)
        // With n = 2 on the 10th, the span is the 8th 00:00 to the 12th 23:59, five days.
        var startTime = now.plusDays(relativeTime + 1).minusMinutes(1)

        return ParseTimeInfo(
            endTime,
            startTime,
            result.range.first,
            result.range.last,
            "7.9.1",
            "RELATIVEDATE"
        )
    }
}
