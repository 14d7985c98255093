/*
 * Applies INTERVAL and COUNT for daily rules by counting calendar days from the schedule start
 * date; FreqMatcher runs the remaining checks.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

import com.oplus.oss.enginecore.searchengine.utils.rrule.RecurrenceRule

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * 判断当前日程是否在指定时间范围内发生
 */
internal class DailyMatcher(rRule: RecurrenceRule) : FreqMatcher(rRule) {
    /**
     * Passes days whose offset is a multiple of INTERVAL: starting on the 1st with INTERVAL=3
     * passes the 4th and 7th, not the 5th.
     */
    override fun checkInterval(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        // 日重复表示间隔 1 天重复一次
        if (rRule.interval == null) {
            return true
        }
        // 使用 local date 计算天数差，不足 24 小时的时间差不会影响跨天的处理
        return ChronoUnit.DAYS.between(
            scheduleStartDateTime.toLocalDate(),
            rangeStartDateTime.toLocalDate()
        ).toInt() % rRule.interval.value == 0
    }

    /**
     * The checked day's 1-based offset must not exceed COUNT × INTERVAL; COUNT=3 with INTERVAL=2
     * allows up to the sixth day.
     */
    override fun checkIntervalCount(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        // 日重复（每特定天数）：
        // →规则要求：每 interval 天重复一次，总共重复 count 次（或直到 endDate）
        val ruleInterval = if (rRule.interval != null) rRule.interval.value else 1
        // Without COUNT this check sets no limit.
        if (rRule.count == null) {
            return true
        }
        // 计算当前时间与开始时间的总天数(要把开始时间也算一天)，与次数和间隔的乘积比较，看是否超过最大次数
        return (ChronoUnit.DAYS.between(
            scheduleStartDateTime.toLocalDate(),
            rangeStartDateTime.toLocalDate()
        ) + 1 <= rRule.count.value * ruleInterval)
    }
}
