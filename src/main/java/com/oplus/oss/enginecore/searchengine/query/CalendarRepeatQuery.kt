package com.oplus.oss.enginecore.searchengine.query

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.utils.rrule.UnSupportRuleError
import com.oplus.oss.enginecore.searchengine.utils.rrule.freq.FreqMatcher
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Finds the repeating calendar events that occur inside a time range by matching each event's
 * repeat rule against the range.
 *
 * @param resource the searched resource; only "calendar" stores repeat rules in its meta table
 * @param range start and end of the range in epoch millis
 */
class CalendarRepeatQuery(private val resource: String, private val range: Pair<Long, Long>) {

    /**
     * Doc ids of the repeating events with an occurrence in the range.
     */
    fun getRepeatIds(): List<Int> {
        if (resource != CALENDAR) {
            return emptyList()
        }
        // Columns: docID, startTimeCom, endTimeCom, isRepeatCom (the rule text).
        val cursor = DatabaseManager.getInstance().queryAllCursor() ?: return emptyList()
        val ids = mutableListOf<Int>()
        val rangeStart = toDateTime(range.first)
        val rangeEnd = toDateTime(range.second)
        cursor.use {
            while (it.moveToNext()) {
                val rule = it.getString(3)
                try {
                    val matcher = FreqMatcher.parse(rule) ?: continue
                    if (matcher.occursInRange(toDateTime(it.getLong(1)), toDateTime(it.getLong(2)), rangeStart, rangeEnd)) {
                        ids.add(it.getInt(0))
                    }
                } catch (e: UnSupportRuleError) {
                    DmpLog.debug(TAG, "skip rule $rule: ${e.message}")
                }
            }
        }
        return ids
    }

    private fun toDateTime(millis: Long): ZonedDateTime =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

    private companion object {
        const val TAG = "CalendarRepeatQuery"
        const val CALENDAR = "calendar"
    }
}
