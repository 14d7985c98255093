/*
 * Passes a date that shares the stored reference date's day of month or day of week, chosen by
 * useMonthDay; an unset reference passes every date.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.ZonedDateTime

/**
 * 按一周中的某天或一月中的某天过滤
 * useMonthDay 为 true 时按一月中的几号匹配，否则按星期几匹配
 */
internal class ByWeekdayMatcher : ByMatcher<ZonedDateTime>() {
    var useMonthDay = false

    override fun matches(dateTime: ZonedDateTime): Boolean {
        value?.let {
            // 按月日期
            if (useMonthDay) {
                return dateTime.dayOfMonth == it.dayOfMonth
            } else {
                return dateTime.dayOfWeek == it.dayOfWeek
            }
        }
        return true
    }
}
