/*
 * Turns one calendar-event row of a search cursor into a CalendarMetaData record and wraps it as
 * local result data or as request data. generateData reads columns by name, shifts all-day times
 * by the device's time-zone offset, and returns null for events whose id is already cached for
 * this query. It then masks title and description and fills an empty description from the
 * document's chunk. Per-event value lists come from a query-scoped "calendar" object cached in
 * MetadataGenerateHelper. The resource's cache is cleared after each built record, so the
 * cached-id check must run before that clearing.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.bussiness.calendar.UtcTimeUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils.formatEpochMillis
import com.oplus.oss.enginecore.searchengine.aisearch.data.CalendarMetaData
import com.oplus.oss.enginecore.searchengine.utils.rrule.RRuleParser

/**
 * 日历数据摘要生成器
 **/
class CalendarMetadataGenerator(
    private val queryId: String,
    resource: String,
    isDataMask: Boolean,
) : BaseLlmMetadataGenerator(resource, isDataMask) {
    /**
     * 日历数据
     */
    @SuppressLint("Range")
    override fun generateData(
        resource: String,
        cursor: Cursor,
        isLocal: Boolean,
    ): Any? {
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val resultType = readTextReviewResult(cursor)
        val sourceType = cursor.getString(cursor.getColumnIndex("sourceType"))
        // Each absent column gets index -1, and every optional read below checks for -1 before
        // touching the cursor.
        val indices = getFieldIndices(cursor)
        // allDay and both times default to "0" when their columns are absent, so the offset
        // arithmetic below has a number to parse unless a present cell is NULL or not numeric.
        val isAllDay = getStringOrDefault(cursor, indices.allDayIndex, "0")
        val title = getStringOrDefault(cursor, indices.nameIndex)
        val desc = getStringOrDefault(cursor, indices.descIndex)
        var startTime = getStringOrDefault(cursor, indices.startTimeIndex, "0")
        var endTime = getStringOrDefault(cursor, indices.endTimeIndex, "0")
        val type = getStringOrDefault(cursor, indices.typeIndex)
        val location = getStringOrDefault(cursor, indices.locationIndex)
        // These five fields stay null instead of taking a default when their column is missing,
        // and that null is passed on to the time, repeat and cache helpers.
        val timeZone = indices.timezoneIndex.takeIf { it != -1 }?.let { cursor.getString(it) }
        val repeat = indices.repeatIndex.takeIf { it != -1 }?.let { cursor.getString(it) }
        val remindTime = indices.remindTimeIndex.takeIf { it != -1 }?.let { cursor.getString(it) }
        val eventId = indices.idIndex.takeIf { it != -1 }?.let { cursor.getString(it) }
        val lastDate = indices.lastDateIndex.takeIf { it != -1 }?.let { cursor.getString(it) }
        // The flag is not used here; it is only passed through to both output builders.
        val isUnableQuote =
            StringMatchUtils.isSourceTypeFlagged(
                sourceType,
            )
        try {
            // 全天日程需减去时区偏移
            if (isAllDay == "1") {
                // Shifts an all-day value by the local offset, e.g. an offset of 28800000 ms turns
                // a start of 28800000 into 0. A failure is caught and logged, and if it happens on
                // the end time the start has already been shifted.
                startTime =
                    (startTime!!.toLong() - UtcTimeUtils.getTimeZoneOffset()).toString()
                endTime =
                    (endTime!!.toLong() - UtcTimeUtils.getTimeZoneOffset()).toString()
            }
        } catch (e: Exception) {
            // 捕获转换失败或 null 异常
            DmpLog.error(TAG, "Unexpected error during minus UTC offset $e")
        }
        // 已缓存的日程直接跳过
        if (!eventId.isNullOrEmpty() &&
            MetadataGenerateHelper.instance.hasCachedId(queryId, resource, eventId)
        ) {
            // Null means this row produces no output, and the resource cache is left uncleared on
            // this path.
            return null
        }

        // An absent column yields "" here, but a present column holding NULL would make these !!
        // throw, so name and description must be non-null when present.
        val finalTitle = maskInput(queryId, title!!, isLocal)
        var finalDesc = maskInput(queryId, desc!!, isLocal)

        // The result is null when there is no event id or no cached calendar map.
        val res = getCalendarValues(eventId)
        val startTimeStr = TimeUtils.formatMillisString(startTime)
        val endTimeStr = TimeUtils.formatMillisString(endTime)
        // Remind times are derived from the possibly shifted start time, so all-day reminders
        // follow the same offset.
        val formattedRemindTimes = TimeUtils.buildFormattedRemindTimes(remindTime, startTime)
        val timeMap = TimeUtils.buildRemindTimes(remindTime, startTime)
        if (finalDesc.isEmpty()) {
            // docID must parse as an Int here. The second element of the chunk pair becomes the
            // description, and it is "" when there is no pair.
            finalDesc = getChunkPair(resource, docId.toInt())?.second ?: ""
        }
        val repeatInfo = RRuleParser.parseRRule(repeat)

        // timeZone may be null; the range builder receives it unchanged.
        val timeRangeInfo =
            TimeUtils.buildTimeRangeInfo(startTime, endTime, timeMap, timeZone)
        // startTimeStr, endTimeStr, type and location are asserted non-null. A lastDate of "0" or
        // null becomes "", and any other value is formatted as epoch millis.
        val data =
            CalendarMetaData(
                finalDesc,
                startTimeStr!!,
                endTimeStr!!,
                type!!,
                location!!,
                timeRangeInfo,
                repeatInfo ?: "",
                res ?: emptyList<String>(),
                (if (lastDate == "0") null else lastDate)?.let { it.formatEpochMillis() } ?: "",
                formattedRemindTimes ?: emptyList<String>(),
                StringMatchUtils.getSourceTypeName(
                    sourceType,
                ) ?: "",
            )

        // 清除缓存
        MetadataGenerateHelper.instance.removeCached(queryId, resource)

        // The masked title and the metadata go to createLocalData, which also receives the cursor,
        // or to createRequestData.
        return if (isLocal) {
            createLocalData(
                docId,
                finalTitle,
                data,
                cursor,
                isUnableQuote,
                resultType,
            )
        } else {
            createRequestData(docId, finalTitle, data, isUnableQuote, resultType)
        }
    }

    /**
     * 从缓存中获取该日程对应的值列表
     */
    @Suppress("UNCHECKED_CAST")
    private fun getCalendarValues(eventId: String?): List<String>? {
        // Without an event id there is nothing to look up, so no values are returned.
        if (eventId != null) {
            // The as? cast gives null when the cached object is missing or not a Map. The generic
            // key and value types are not checked at runtime.
            val calendarMap =
                MetadataGenerateHelper.instance.getCachedObject(
                    queryId,
                    "calendar",
                ) as? Map<String, List<String>>
            return calendarMap?.get(eventId)
        }
        return null
    }

    /**
     * Looks up every optional column once per row. Absent columns keep index -1.
     */
    private fun getFieldIndices(cursor: Cursor): FieldIndices =
        FieldIndices(
            nameIndex = cursor.getColumnIndex("name"),
            descIndex = cursor.getColumnIndex("description"),
            startTimeIndex = cursor.getColumnIndex("startTime"),
            endTimeIndex = cursor.getColumnIndex("endTime"),
            typeIndex = cursor.getColumnIndex("type"),
            locationIndex = cursor.getColumnIndex("location"),
            timezoneIndex = cursor.getColumnIndex("timezone"),
            repeatIndex = cursor.getColumnIndex("repeat"),
            remindTimeIndex = cursor.getColumnIndex("remindTime"),
            idIndex = cursor.getColumnIndex("id"),
            lastDateIndex = cursor.getColumnIndex("lastDate"),
            allDayIndex = cursor.getColumnIndex("allDay"),
        )

    /**
     * Column positions for one cursor, with -1 marking a column the cursor lacks.
     */
    private data class FieldIndices(
        val nameIndex: Int,
        val descIndex: Int,
        val startTimeIndex: Int,
        val endTimeIndex: Int,
        val typeIndex: Int,
        val locationIndex: Int,
        val timezoneIndex: Int,
        val repeatIndex: Int,
        val remindTimeIndex: Int,
        val idIndex: Int,
        val lastDateIndex: Int,
        val allDayIndex: Int,
    )

    /**
     * defaultValue is returned only for a missing column (-1). A present column whose cell is NULL
     * gives null from Cursor.getString, which is why the return type is nullable.
     */
    private fun getStringOrDefault(
        cursor: Cursor,
        index: Int,
        defaultValue: String = "",
    ): String? =
        if (index != -1) {
            cursor.getString(index)
        } else {
            defaultValue
        }

    companion object {
        /**
         * Log tag used by the offset-failure message.
         */
        private const val TAG = "CalendarMetadataGenerator"
    }
}
