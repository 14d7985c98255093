package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

import com.oplus.oss.enginecore.searchengine.utils.rrule.RecurrenceRule
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

internal class WeeklyFrequency(rRule: RecurrenceRule) : FreqMatcher(rRule) {
    override fun checkInterval(scheduleStartDateTime: ZonedDateTime, rangeStartDateTime: ZonedDateTime): Boolean {
        // If no INTERVAL then we have nothing to check
        if (rRule.interval == null) return true

        // If there are not by rules then the recurrence is not due,
        // unless the week day matches
        if (byRules.isEmpty() && scheduleStartDateTime.dayOfWeek != rangeStartDateTime.dayOfWeek)
            return false

        // Count whole weeks between the start of both weeks
        val scheduleDate = startOfWeek(scheduleStartDateTime).toLocalDate()
        val rangeDate = startOfWeek(rangeStartDateTime).toLocalDate()
        // Both dates are moved to their Monday, so the gap is a whole number of weeks. Example: a
        // Wednesday schedule and a range twelve days later give Mondays 14 days apart, which is 2
        // weeks.
        val weeksBetween = ChronoUnit.WEEKS.between(scheduleDate, rangeDate).toInt()
        return weeksBetween % rRule.interval!!.value == 0
    }

    override fun checkIntervalCount(scheduleStartDateTime: ZonedDateTime, rangeStartDateTime: ZonedDateTime): Boolean {
        val interval = if (rRule.interval != null) rRule.interval!!.value else 1
        if (rRule.count == null) return true
        // Whole weeks between the dates, plus one so the first week counts as week 1.
        val weeksBetween = ChronoUnit.WEEKS.between(scheduleStartDateTime.toLocalDate(), rangeStartDateTime.toLocalDate()) + 1
        return weeksBetween <= interval * rRule.count!!.value
    }

    /**
     * Given a zoned date time, return the same time of day on the Monday
     * of that date time's week.
     */
    fun startOfWeek(time: ZonedDateTime): ZonedDateTime {
        // The day value runs from 1 for Monday to 7 for Sunday, so a Sunday moves back 6 days.
        val day = time.dayOfWeek.value
        return time.minusDays((day - 1).toLong())
    }
}
