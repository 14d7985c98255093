/*
 * Converts a direction word and a week count into a window anchored at today's midnight: "前" and
 * "过去" look back N weeks ending yesterday 23:59, "未来" looks forward N weeks from tomorrow,
 * anything else gives today alone.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 前/过去/未来 + N周；"几"按3周计
 */
internal object RelativePeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (dynasty, sign) = match.destructured
        val timeString = when(sign){
            "几"->"3"
            else->sign
        }
        // A count that is not a plain number, apart from "几" mapped to 3 above, becomes 0.
        val num = timeString.toLongOrNull() ?: 0
        val todayZeroDate = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        // For example "过去2周" gives 00:00 fourteen days ago through yesterday 23:59.
        val (startTime, endTime) = when (dynasty) {
            "未来" -> Pair(todayZeroDate.plusDays(1), todayZeroDate.plusDays(1).plusWeeks(num).minusMinutes(1))
            "前" -> Pair(todayZeroDate.minusWeeks(num), todayZeroDate.minusMinutes(1))
            "过去" -> Pair(todayZeroDate.minusWeeks(num), todayZeroDate.minusMinutes(1))
            else -> Pair(todayZeroDate, todayZeroDate.minusMinutes(1).plusDays(1))
        }

        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(startTime, endTime, startIdx, endIdx, "8.10", "RELATIVEDATE")
    }
}
