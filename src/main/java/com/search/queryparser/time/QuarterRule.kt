/*
 * Resolves an explicit year and a quarter index to that full quarter, from the first minute of its
 * opening month to the last minute of its third month.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 季度规则
 * 按两位或四位年份与季度序号得出整季的时间范围
 */
internal class QuarterRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yearStr, quarterStr) = matchResult.destructured
        
        // A two-character year is read as 2000 plus its value, so "23" gives 2000 + 23; any other
        // length is parsed as written.
        val year = if (yearStr.length == 2) {
            2000 + yearStr.toInt()
        } else {
            yearStr.toInt()
        }
        val quarterIndex = TimeStringUtils.timeStringToInt(quarterStr)
        
        val startTime = LocalDateTime.of(year, quarterIndex * 3 - 2, 1, 0, 0)
        // For quarter 4, the start is Oct 1 and plusMonths(3) reaches Jan 1 of the next year, so
        // the end is Dec 31 23:59.
        val endTime = startTime.plusMonths(3).minusMinutes(1)
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "5.1",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = QuarterRule()
    }
}
