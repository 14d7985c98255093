/*
 * Turns an explicit year and a numeric month into that whole month, from the 1st at 00:00 to the
 * month's last minute.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 年月规则
 * 按两位或四位年份与数字月份得出整月的时间范围
 */
internal class YearMonthRangeRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yearStr, monthStr) = matchResult.destructured
        
        // Exactly two characters means 2000 plus the value, so "08" gives 2008; any other length
        // is parsed as written.
        val year = if (yearStr.length == 2) {
            2000 + yearStr.toInt()
        } else {
            yearStr.toInt()
        }
        val month = monthStr.toInt()
        
        val startTime = LocalDateTime.of(year, month, 1, 0, 0)
        val endTime = startTime.plusMonths(1).minusMinutes(1)
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "3.4.0",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = YearMonthRangeRule()
    }
}
