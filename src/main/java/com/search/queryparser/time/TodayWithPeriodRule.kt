package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 今天、当天、本日…加时段 → 今天一整天，7.1.2
 */
internal object TodayWithPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (today) = match.destructured
        return when (today) {
            "今天", "今日", "今个", "当天", "当日", "本天", "本日", "今", "当", "本" -> {
                val startTime = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
                ParseTimeInfo(startTime, startTime.plusDays(1).minusMinutes(1), match.range.first, match.range.last, "7.1.2", "RELATIVEDATE")
            }
            else -> throw IllegalArgumentException("Unexpected value")
        }
    }
}
