/*
 * Resolves a digit or relative year and a holiday word into a fixed block: "寒假" covers two months
 * from January, and "暑假" covers three months from June.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 假期规则
 * 寒假为1月起两个月，暑假为6月起三个月
 */
internal class VacationRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yearStr, _, holidayType) = matchResult.destructured
        
        // More than two digit characters is the year itself, and up to two get 2000 added; a year
        // with no digits is a yearToInt offset from the current year.
        val year = if (yearStr.any { it.isDigit() }) {
            if (yearStr.length > 2) {
                yearStr.toInt()
            } else {
                2000 + yearStr.toInt()
            }
        } else {
            val yearOffset = TimeStringUtils.yearToInt(yearStr)
            LocalDateTime.now().year + yearOffset
        }
        
        val startMonth = when (holidayType) {
            "寒假" -> 1
            "暑假" -> 6
            else -> 0
        }
        
        val totalMonth = when (holidayType) {
            "寒假" -> 2
            "暑假" -> 3
            else -> 0
        }
        
        val startTime = LocalDateTime.of(year, startMonth, 1, 0, 0)
        // With "暑假", June 1 plus three months is Sept 1, so the range ends at Aug 31 23:59.
        val endTime = startTime.plusMonths(totalMonth.toLong()).minusMinutes(1)
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "5.2.2",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = VacationRule()
    }
}
