/*
 * Resolves a match to the fixed seven whole days that begin one week after today, ignoring the
 * captured text.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 今天往后推7天到往后推14天的时间段
 */
object RelativeFewDaysAheadRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 相对时间规则
        //基于开始时间往后推n天
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val timeStart = now.plusDays(7 )
        // On the 10th, the span is the 17th 00:00 to the 23rd 23:59.
        val endTime = now.plusDays(14 ).minusMinutes(1)
        return ParseTimeInfo(
            timeStart,
            endTime,
            result.range.first,
            result.range.last,
            "7.8",
            "RELATIVEDATE"
        )
    }
}
