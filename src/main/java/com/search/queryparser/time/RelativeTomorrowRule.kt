/*
 * Covers the day after today, from 00:00 to 23:59, for the prefixes listed in the first capture
 * group.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

//明日
internal object RelativeTomorrowRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val startTime = LocalDateTime.of(
            LocalDateTime.now().year, LocalDateTime.now().month,
            LocalDateTime.now().dayOfMonth, 0, 0
        )
        // Both branches give the same start. Any other text throws instead of returning null.
        val start = when (result.destructured.component1()) {
            "明天" ->
                startTime.plusDays(1)
            "明个", "明日", "明" ->
                startTime.plusDays(1)
            else -> {
                throw java.lang.IllegalArgumentException("Unexpected value")
            }
        }
        // The end is built from today's midnight, not from start: two days ahead minus one minute
        // is tomorrow at 23:59.
        val end = startTime.plusDays(2).minusMinutes(1)

        return ParseTimeInfo(
            startTime = start,
            endTime = end,
            startIdx = result.range.first, endIdx = result.range.last,
            ruleName = "7.1.4",
            matchType = "RELATIVEDATE"
        )
    }
}
