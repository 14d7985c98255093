/*
 * Offsets the current year by the first group's count, forward for "后" and backward for "前", and
 * returns that whole year as rule "6.4".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 绝对时间规则 - 按"后"/"前"偏移年份
 */
internal object AbsoluteYearsBeforeOrAfterRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (yearStr, direction) = match.destructured

        val yearsToAdd = yearStr.toInt()
        val now = LocalDateTime.now().year

        // Any other direction ignores the count and yields the current year; the span ends one
        // minute before the following January 1.
        val start = when {
            direction == "后" -> LocalDateTime.of(now + yearsToAdd, 1, 1, 0, 0)
            direction == "前" -> LocalDateTime.of(now - yearsToAdd, 1, 1, 0, 0)
            else -> LocalDateTime.of(now, 1, 1, 0, 0)
        }

        val end = start.plusYears(1).minusMinutes(1)

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "6.4",// 6.4Absolute_Year
            matchType = "ABSOLUTEDATE"
        )
    }
}
