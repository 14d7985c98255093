/*
 * Turns a matched relative-month phrase into a date range with minute precision. The range is
 * anchored at today's midnight, and the direction word and the count come from the match's two
 * groups.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object MonthSpanRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (opt, nt) = matchResult.destructured
        // A count that is not numeric becomes 3 when the group is "几" and 0 otherwise.
        val n = nt.toLongOrNull() ?: if (nt == "几") 3L else 0L
        val currDate =
            LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        val dateRange = when (opt) {
            "前" -> {
                // The range ends one minute before today's midnight, so n=2 on May 10 spans Mar 10
                // 00:00 to May 9 23:59.
                currDate.minusMonths(n) to currDate.minusMinutes(1)
            }
            "过去" -> {
                currDate.minusMonths(n) to currDate.minusMinutes(1)
            }
            "未来" -> {
                // The range starts tomorrow, so n=1 on May 10 spans May 11 00:00 to Jun 10 23:59.
                currDate.plusDays(1) to currDate.plusDays(1).plusMonths(n).minusMinutes(1)
            }
            else -> {
                // Any other direction word gives today only, from 00:00 to 23:59.
                currDate to currDate.minusMinutes(1).plusDays(1)
            }
        }
        return ParseTimeInfo(dateRange.first, dateRange.second, matchResult.range.first, matchResult.range.last, "9.9.1", "RELATIVEDATE")
    }

}
