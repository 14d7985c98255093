/*
 * Resolves a relative year and a quarter index to the full three-month quarter, taking the year as
 * the current year plus the offset from TimeStringUtils.yearToInt.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 相对年份季度规则
 * 按年份偏移与季度序号得出整季的时间范围
 */
internal class QuarterOfYearRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yearOffset, _, quarterStr) = matchResult.destructured
        
        val yearOffsetInt = TimeStringUtils.yearToInt(yearOffset)
        val quarterIndex = TimeStringUtils.timeStringToInt(quarterStr)
        
        val year = LocalDateTime.now().year + yearOffsetInt
        // The first month of quarter q is q*3-2, so quarter 3 starts on July 1; an index outside
        // 1..4 gives a month that LocalDateTime.of rejects with DateTimeException.
        val startTime = LocalDateTime.of(year, quarterIndex * 3 - 2, 1, 0, 0)
        val endTime = startTime.plusMonths(3).minusMinutes(1)
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "5.2",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = QuarterOfYearRule()
    }
}
