/*
 * Gives one whole day, from 00:00 to 23:59: today's day of month, moved to the matched month in
 * the year shifted by the offset.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 相对年月规则
 * 以今天为基准，按年份偏移与月份差得出对应某一天的时间范围
 */
internal class RelativeMonthRangeRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yearPart, monthPart) = matchResult.destructured
        // The shift is the current month minus the matched month, or 0 when none is captured; in
        // month 5 with "3" it is 2, which minusMonths then subtracts.
        val additionalMonth = if (monthPart.isNullOrEmpty()) 0 else LocalDateTime.now().monthValue - monthPart.toInt()
        
        val startTime = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val endTime = startTime.plusYears(TimeStringUtils.yearToInt(yearPart).toLong())
            .minusMonths(additionalMonth.toLong())
            .plusDays(1)
            .minusMinutes(1)
        
        // Repeats endTime's steps without the extra day, so both land on the same date; a 31st
        // clamps to the 30th when the target is month 4.
        val startTimeFixed = startTime.plusYears(TimeStringUtils.yearToInt(yearPart).toLong())
            .minusMonths(additionalMonth.toLong())
        
        return ParseTimeInfo(
            startTime = startTimeFixed,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "0.0.2",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = RelativeMonthRangeRule()
    }
}
