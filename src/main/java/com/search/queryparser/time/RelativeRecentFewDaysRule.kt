/*
 * Resolves a match to a fixed fourteen-day span: the seven days before today, today, and the six
 * days after it.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 今天前后各7天的时间段
 */
object RelativeRecentFewDaysRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 相对时间规则
        //基于开始时间往前、往后各推7天
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val timeStart = now.minusDays(7 )
        // On the 10th, the span is the 3rd 00:00 to the 16th 23:59.
        val endTime = now.plusDays(7).minusMinutes(1)

        return ParseTimeInfo(
            timeStart,
            endTime,
            result.range.first,
            result.range.last,
            "7.9",
            "RELATIVEDATE"
        )
    }
}
