/*
 * Resolves a match to the whole day two days after today, from 00:00 to 23:59, ignoring what text
 * was captured.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 今天往后推两天的一整天
 */
object RelativeDayAfterTomorrowRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 相对时间规则
        //基于开始时间往后推n天
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val timeStart = now.plusDays(2)
        // Day three's midnight minus one minute is 23:59 on the target day, so on the 10th this
        // gives the 12th 00:00 to the 12th 23:59.
        val endTime = now.plusDays(3).minusMinutes(1 )

        return ParseTimeInfo(
            timeStart,
            endTime,
            result.range.first,
            result.range.last,
            "7.4.2",
            "RELATIVEDATE"
        )
    }
}
