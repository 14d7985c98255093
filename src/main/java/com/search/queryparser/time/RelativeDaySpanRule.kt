/*
 * Turns a direction word (前, 过去 or 未来) in group 1 and a day count in group 2 into a span of whole
 * days relative to today. Past spans end yesterday at 23:59, future spans start tomorrow at 00:00,
 * and neither one includes today.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 处理 前/过去/未来 加天数,"几"按3天计算
 */
object RelativeDaySpanRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 取出关键时间
        val relativeKeyTimeOne = result.destructured.match.groupValues[1]
        val relativeKeyTimeTwo = result.destructured.match.groupValues[2]
        // 相对时间规则
        val relativeTime = if (relativeKeyTimeTwo == "几") {
            // 几 is counted as three days.
            3L
        } else {
            // A count that is not plain digits becomes 0.
            relativeKeyTimeTwo.toLongOrNull() ?: 0L
        }
        // 今天零点
        var startAndEndData = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)

        val times = when(relativeKeyTimeOne) {
            "前" -> {
                // With 前 and 3 on the 10th, the span is the 7th 00:00 to the 9th 23:59, the three
                // full days before today.
                startAndEndData.minusDays(relativeTime) to startAndEndData.minusMinutes(1)
            }
            "过去" -> {
                startAndEndData.minusDays(relativeTime) to startAndEndData.minusMinutes(1)
            }
            "未来" -> {
                // With 未来 and 3 on the 10th, the span is the 11th 00:00 to the 13th 23:59, the
                // three full days after today.
                startAndEndData.plusDays(1) to startAndEndData.plusDays(relativeTime + 1).minusMinutes(1)
            }
            else -> {
                // Any other direction word gives today's whole day.
                startAndEndData to startAndEndData.minusMinutes(1).plusDays(1)
            }
        }
        return ParseTimeInfo(
            times.first,
            times.second,
            result.range.first,
            result.range.last,
            "7.9.2",
            "RELATIVEDATE"
        )
    }
}
