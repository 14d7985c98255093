/*
 * Splits a month of the current year by the matched suffix into days 1-10, days 11-20, or the 21st
 * to the month's end; other suffixes give the whole month.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 旬规则
 * 按月份与"初"、"上旬"、"中旬"、"下旬"、"月底"等后缀得出当年该月的时间段
 */
internal class TenDayPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (monthStr, periodStr) = matchResult.destructured
        val currentYear = LocalDateTime.now().year
        val month = TimeStringUtils.timeStringToInt(monthStr)
        
        // Suffixes are matched as exact strings, so one not listed in any branch falls to the
        // whole-month case instead of failing.
        val (startTime, endTime) = when (periodStr) {
            "初", "上旬", "月初" -> {
                val start = LocalDateTime.of(currentYear, month, 1, 0, 0)
                // One minute before the 11th at 00:00 is the 10th at 23:59, so adjacent parts
                // never overlap.
                val end = LocalDateTime.of(currentYear, month, 11, 0, 0).minusMinutes(1)
                Pair(start, end)
            }
            "中旬" -> {
                val start = LocalDateTime.of(currentYear, month, 11, 0, 0)
                val end = LocalDateTime.of(currentYear, month, 21, 0, 0).minusMinutes(1)
                Pair(start, end)
            }
            "底", "末", "下旬", "月底", "月末" -> {
                val start = LocalDateTime.of(currentYear, month, 21, 0, 0)
                // The last part ends at the month's final minute, so February in a non-leap year
                // runs from the 21st to the 28th at 23:59.
                val end = LocalDateTime.of(currentYear, month, 1, 0, 0).plusMonths(1).minusMinutes(1)
                Pair(start, end)
            }
            else -> { // 其他情况取整月
                val start = LocalDateTime.of(currentYear, month, 1, 0, 0)
                val end = LocalDateTime.of(currentYear, month, 1, 0, 0).plusMonths(1).minusMinutes(1)
                Pair(start, end)
            }
        }
        
        return ParseTimeInfo(
            startTime = startTime,
            endTime = endTime,
            startIdx = matchResult.range.first,
            endIdx = matchResult.range.last,
            ruleName = "4.2.0",
            matchType = "ABSOLUTEDATE"
        )
    }
    
    companion object {
        val instance = TenDayPeriodRule()
    }
}
