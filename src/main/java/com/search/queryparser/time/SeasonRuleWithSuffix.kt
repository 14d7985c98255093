/*
 * Resolves a digit or relative year, with the season taken from the second group, into three
 * months starting at the season's start month.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 季节规则
 * 年份取自数字或相对年份，季节取第二个分组，得出三个月的时间范围
 */
internal class SeasonRuleWithSuffix : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yearStr, seasonStr) = matchResult.destructured
        
        // A year with digits and more than two characters is used as is, and a shorter one gets
        // 2000 added; a year with no digits is a yearToInt offset from the current year.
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
        
        val month = TimeStringUtils.seasonToInt(seasonStr)
        val startTime = LocalDateTime.of(year, month, 1, 0, 0)
        val endTime = startTime.plusMonths(3).minusMinutes(1)
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "5.2.1.0",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = SeasonRuleWithSuffix()
    }
}
