/*
 * Resolves "yesterday" phrases to yesterday's full day, 00:00 to 23:59, through two rule objects
 * that compute the same range from the first captured group and differ only in the tag they
 * return. Each throws IllegalArgumentException when that group is not one of the four accepted
 * spellings, so the patterns feeding them must capture only those words.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 昨 → 昨天一整天，7.1.3
 */
internal object YesterdayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (dynasty) = match.destructured
        when (dynasty) {
            "昨", "昨个", "昨天", "昨日" ->{
                val todayDate = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
                val startTime = todayDate.plusDays(-1)
                // plusDays(-1+1) is today's midnight, so subtracting a minute ends the range at
                // yesterday 23:59.
                val endTime = todayDate.plusDays(-1+1).minusMinutes(1)

                val startIdx = match.range.first
                val endIdx = match.range.last

                return ParseTimeInfo(startTime, endTime, startIdx, endIdx, "7.1.3", "RELATIVEDATE")
            }
            else -> throw IllegalArgumentException("Unexpected value")
        }
    }
}

/**
 * Same range and same rejection of other spellings as YesterdayRule, but tagged "7.1.6".
 */
internal object PlainYesterdayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (yl) = matchResult.destructured
        return when (yl) {
            "昨","昨天","昨日","昨个" -> {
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
