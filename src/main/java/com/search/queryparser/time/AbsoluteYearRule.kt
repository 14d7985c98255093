/*
 * Returns a whole calendar year from January 1 00:00 to December 31 23:59 for the year in the
 * first group, tagged rule "6.1".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 绝对时间规则 - 表达: 2024年
 */
// 2024年
internal object AbsoluteYearRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (numStr) = match.destructured
        // Only a two-digit value is moved into the 2000s, e.g. "99" becomes 2099; three or four
        // digits are taken literally.
        val year = if (numStr.length == 2) {
            val yearNum = numStr.toInt()
            2000 + yearNum
        } else {
            numStr.toInt()
        }

        val start = LocalDateTime.of(year, 1, 1, 0, 0)
        val end = start.plusYears(1).minusMinutes(1)

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "6.1",// 6.1Absolute_Year
            matchType = "ABSOLUTEDATE"
        )
    }
}
