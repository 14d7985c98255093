/*
 * Turns a named time range into a window of epoch seconds and filters a cursor's rows to that
 * window. parseDateFilterType maps a name to a DateFilterType, and rangeFor picks the matching
 * range builder. Each builder starts from local midnight of the given instant via startOfDay,
 * steps back by a calendar unit and ends at the instant itself. filterByDateType anchors the
 * window at the current time and hands it to filterByRange, which copies the matching rows into an
 * in-memory MatrixCursor through copyRow.
 */
package com.oplus.oss.common.utils

import android.database.Cursor
import android.database.MatrixCursor
import java.util.Calendar
import java.util.Locale

object CursorDateFilter {

    @JvmStatic
    fun parseDateFilterType(timeRange: String): DateFilterType? {
        // Case is folded with the default locale, so "One_Week" parses like "one_week"; any other
        // name yields null.
        return when (timeRange.lowercase(Locale.getDefault())) {
            "today" -> DateFilterType.TODAY
            "one_week" -> DateFilterType.ONE_WEEK
            "one_month" -> DateFilterType.ONE_MONTH
            "three_months" -> DateFilterType.THREE_MONTH
            "half_year" -> DateFilterType.HALF_YEAR
            "one_year" -> DateFilterType.ONE_YEAR
            else -> null
        }
    }

    @JvmStatic
    fun rangeFor(epochSeconds: Long, type: DateFilterType): Pair<Long, Long> = when (type) {
        DateFilterType.TODAY -> todayRange(epochSeconds)
        DateFilterType.ONE_WEEK -> weekRange(epochSeconds)
        DateFilterType.ONE_MONTH -> monthsRange(epochSeconds, -1)
        DateFilterType.THREE_MONTH -> monthsRange(epochSeconds, -3)
        DateFilterType.HALF_YEAR -> monthsRange(epochSeconds, -6)
        DateFilterType.ONE_YEAR -> yearRange(epochSeconds)
    }

    @JvmStatic
    fun todayRange(epochSeconds: Long): Pair<Long, Long> =
        startOfDay(epochSeconds).timeInMillis / 1000 to epochSeconds

    @JvmStatic
    fun weekRange(epochSeconds: Long): Pair<Long, Long> {
        // The week starts seven days before today's midnight, so the window covers today plus the
        // seven whole days before it.
        val start = startOfDay(epochSeconds).apply { add(Calendar.DAY_OF_YEAR, -7) }
        return start.timeInMillis / 1000 to epochSeconds
    }

    @JvmStatic
    fun monthsRange(epochSeconds: Long, months: Int): Pair<Long, Long> {
        // Calendar clamps the day when the target month is shorter: 15:30 on March 31 with months
        // = -1 starts at midnight on the last day of February.
        val start = startOfDay(epochSeconds).apply { add(Calendar.MONTH, months) }
        return start.timeInMillis / 1000 to epochSeconds
    }

    @JvmStatic
    fun yearRange(epochSeconds: Long): Pair<Long, Long> {
        val start = startOfDay(epochSeconds).apply { add(Calendar.YEAR, -1) }
        return start.timeInMillis / 1000 to epochSeconds
    }

    @JvmStatic
    private fun startOfDay(epochSeconds: Long): Calendar {
        // Uses the default time zone, so midnight, and with it every range, depends on the device
        // setting.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = epochSeconds * 1000
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    @JvmStatic
    fun filterByDateType(cursor: Cursor, resource: String, dateType: DateFilterType): Cursor {
        // Seconds, not millis, to match the unit that rangeFor and the date column comparison use.
        val current = System.currentTimeMillis() / 1000
        val (start, end) = rangeFor(current, dateType)
        return filterByRange(cursor, resource, start, end)
    }

    // Keeps only rows whose date column lies within [start, end]; the source cursor is closed.
    @JvmStatic
    fun filterByRange(cursor: Cursor, resource: String, start: Long, end: Long): Cursor {
        val column = columnFor(resource)
        val index = cursor.getColumnIndex(column)
        // Only "gallery" maps to a column name; when the lookup gives -1 the input cursor comes
        // back unfiltered and is not closed here.
        if (index == -1) return cursor

        val columnNames = cursor.columnNames
        val matrixCursor = MatrixCursor(columnNames, cursor.count)
        cursor.use {
            if (it.moveToFirst()) {
                do {
                    val value = it.getLong(index)
                    // Both bounds are inclusive, so a row stamped exactly at start or at end is
                    // kept.
                    if (value in start..end) {
                        copyRow(it, matrixCursor, columnNames.size)
                    }
                } while (it.moveToNext())
            }
        }
        return matrixCursor
    }

    @JvmStatic
    private fun columnFor(source: String): String = when (source) {
        "gallery" -> "date_modifiedCom"
        else -> ""
    }

    @JvmStatic
    private fun copyRow(cursor: Cursor, target: MatrixCursor, columns: Int) {
        // Sized from the source column names so values land at the same indices the MatrixCursor
        // was built with.
        val row = arrayOfNulls<Any>(columns)
        for (i in 0 until columns) {
            // Each value is read with the getter matching its stored type; a null field, or any
            // other type, stays null in the copied row.
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> row[i] = cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> row[i] = cursor.getDouble(i)
                Cursor.FIELD_TYPE_STRING -> row[i] = cursor.getString(i)
                Cursor.FIELD_TYPE_BLOB -> row[i] = cursor.getBlob(i)
                else -> row[i] = null
            }
        }
        @Suppress("SpreadOperator")
        target.addRow(row)
    }
}
