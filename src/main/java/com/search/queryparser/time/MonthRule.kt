/*
 * Maps a matched month to that whole month in the current year, from the first day at 00:00
 * through the month's last minute, with the inclusive span of the match.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 月份规则
 * 得出当年某月的整月时间范围
 */
internal class MonthRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val monthStr = matchResult.destructured.component1()
        val month = TimeStringUtils.timeStringToInt(monthStr)
        val currentYear = LocalDateTime.now().year
        
        val startTime = LocalDateTime.of(currentYear, month, 1, 0, 0)
        // Adding one month and stepping back one minute fits any month length, so month 2 in a
        // leap year ends at Feb 29 23:59.
        val endTime = startTime.plusMonths(1).minusMinutes(1)
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "4.2",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = MonthRule()
    }
}
