package com.search.queryparser.time

import java.time.LocalDateTime

internal object YesterdayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yl) = matchResult.destructured
        // Only these four tokens are accepted. Any other captured text throws instead of returning
        // null.
        return when (yl) {
            "昨","昨天","昨日","昨个" -> {
                // Today's midnight. The range runs from yesterday 00:00 through yesterday 23:59.
                val day =
                    LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
                ParseTimeInfo(
                    day.plusDays(-1),
                    day.plusDays(-1).plusDays(1).minusMinutes(1),
                    matchResult.range.first,
                    matchResult.range.last,
                    "7.1.6",
                    "RELATIVEDATE"
                )
            }
            else -> throw  IllegalArgumentException("Unexpected value")
        }

    }
}
