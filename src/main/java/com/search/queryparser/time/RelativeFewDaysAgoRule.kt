/*
 * Resolves a match to the fixed seven whole days that end one week before today, ignoring the
 * captured text.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 今天往前推14天到往前推7天的时间段
 */
object RelativeFewDaysAgoRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 相对时间规则
        //基于开始时间往前推n天
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val timeStart = now.minusDays(14)
        // On the 20th, the start is the 6th 00:00 and the end is the 13th minus one minute, the
        // 12th 23:59, so today-7 is excluded.
        val endTime = now.minusDays(7).minusMinutes(1)

        return ParseTimeInfo(
            timeStart,
            endTime,
            result.range.first,
            result.range.last,
            "7.7",
            "RELATIVEDATE"
        )
    }
}
