/*
 * Maps 明, 明个, 明天 or 明日 in group 1 to the whole of tomorrow, from 00:00 to 23:59. All four words
 * give an offset of one day. Any other capture throws IllegalArgumentException instead of
 * returning null, so a pattern feeding this rule has to capture only these words.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * 处理 明、明个、明日、明天:明天的一整天
 */
object RelativeTomorrowWithPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 取出关键时间
        val keyTime = result.destructured.match.groupValues[1]
        // 相对时间规则
        val relativeTime = when(keyTime) {
            "明" -> {
                // 明今天往后推一天
                1
            }
            "明个" -> {
                // 明个今天往后推一天
                1
            }
            "明天" -> {
                // 明天今天往后推一天
                1
            }
            "明日" -> {
                // 明日今天往后推一天
                1
            }
            else -> throw IllegalArgumentException("Unexpected value")
        }
        // 今天零点
        var now = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth, 0, 0)
        // 对时间进行加法得到开始日起
        val startDate = now.plusDays(relativeTime.toLong())
        // End is midnight of the day after the offset minus one minute, so with offset 1 on the
        // 10th the span is the 11th 00:00 to the 11th 23:59.
        val endDate = now.plusDays(relativeTime.toLong() + 1).minusMinutes(1 )
        return ParseTimeInfo(
            startDate,
            endDate,
            result.range.first,
            result.range.last,
            "7.1.1",
            "RELATIVEDATE"
        )
    }
}
