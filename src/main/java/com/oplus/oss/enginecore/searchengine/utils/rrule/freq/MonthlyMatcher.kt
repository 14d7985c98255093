package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

import com.oplus.oss.enginecore.searchengine.utils.rrule.RecurrenceRule

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * 判断当进行时间范围内是否符合重复规则
 */
internal class MonthlyMatcher(rRule: RecurrenceRule) : FreqMatcher(rRule) {
    override fun checkInterval(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        if (rRule.interval == null) {
            // Without INTERVAL every date passes, and the day-of-month check below is skipped too.
            return true
        }
        // 没有by规则时，每月的日期需与日程开始日期一致
        if (byRules.isEmpty() && scheduleStartDateTime.dayOfMonth != rangeStartDateTime.dayOfMonth) return false
        // Calendar month difference with days ignored: Nov 2023 to Feb 2024 gives 12 − 9 = 3.
        val monthDiff = ((rangeStartDateTime.year - scheduleStartDateTime.year) * 12 +
                (rangeStartDateTime.monthValue - scheduleStartDateTime.monthValue))
        return (monthDiff % rRule.interval.value) == 0
    }

    override fun checkIntervalCount(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        // 月重复：
        // →规则要求：每 interval 月重复一次，总共重复 count 次（或直到 endDate）
        // 当前时间 - 开始时间，按月计算时间差，与次数和间隔的乘积比较，看是否超过最大次数
        val ruleInterval = if (rRule.interval != null) rRule.interval.value else 1

        if (rRule.count == null) {
            return true
        }
        // Whole months elapsed plus one must not exceed COUNT × INTERVAL. For example, with
        // COUNT=4 and INTERVAL=1, offset 3 gives 4 <= 4 and passes, while offset 4 fails.
        return (ChronoUnit.MONTHS.between(
            scheduleStartDateTime.toLocalDate(),
            rangeStartDateTime.toLocalDate()
        ) + (1) <= (rRule.count.value * ruleInterval))
    }
}
