/*
 * Builds a CalendarTodoMetaData record from one to-do row of a search cursor and returns it as
 * local or request data. Columns are read by name with -1 checks, and all-day start times are
 * shifted by the local time-zone offset. Rows whose id is already cached for the query yield null.
 * Times are formatted twice: as plain strings, and through TimeFieldMapper in the row's own time
 * zone. An empty content field is filled from getChunkPair, the masked content becomes the title,
 * and the resource cache is cleared before the record is built.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import android.text.TextUtils
import com.oplus.oss.bussiness.calendar.UtcTimeUtils
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.CalendarTodoMetaData
import com.oplus.oss.enginecore.searchengine.utils.rrule.RRuleParser

/**
 * 日历待办数据摘要生成器
 **/
class CalendarTodoMetadataGenerator(
    private val queryId: String,
    resource: String,
    isDataMask: Boolean,
) : BaseLlmMetadataGenerator(resource, isDataMask) {
    /**
     * 日历待办数据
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

        // Every optional column is looked up by name, and -1 means the cursor lacks it.
        val idIdx = cursor.getColumnIndex("id")
        val descriptionIdx = cursor.getColumnIndex("content")
        val finishTimeIdx = cursor.getColumnIndex("finish_time")
        val createTimeIdx = cursor.getColumnIndex("create_time")
        val updateTimeIdx = cursor.getColumnIndex("update_time")
        val startTimeIdx = cursor.getColumnIndex("start_time")
        val remindTimeIdx = cursor.getColumnIndex("remindTimes")
        val repeatIdx = cursor.getColumnIndex("repeat_rule")
        val isImportantIdx = cursor.getColumnIndex("star")
        val timezoneIdx = cursor.getColumnIndex("timezone")
        val isAllDayIdx = cursor.getColumnIndex("allDay")

        // A missing text column becomes "", but remindTime, timezone and repeatRule become null. A
        // present NULL cell gives null for any of them.
        val todoId = if (idIdx != -1) cursor.getString(idIdx) else ""
        var description = if (descriptionIdx != -1) cursor.getString(descriptionIdx) else ""
        val createTime = if (createTimeIdx != -1) cursor.getString(createTimeIdx) else ""
        val updateTime = if (updateTimeIdx != -1) cursor.getString(updateTimeIdx) else ""
        val finishTime = if (finishTimeIdx != -1) cursor.getString(finishTimeIdx) else ""
        var startTime = if (startTimeIdx != -1) cursor.getString(startTimeIdx) else ""
        val remindTime = if (remindTimeIdx != -1) cursor.getString(remindTimeIdx) else null
        val timezone = if (timezoneIdx != -1) cursor.getString(timezoneIdx) else null
        // star and allDay check isNull, so both a missing column and a NULL cell fall back to "0".
        val isImportant: String =
            if (isImportantIdx != -1 && !cursor.isNull(isImportantIdx)) cursor.getString(isImportantIdx) ?: "0" else "0"
        val repeatRule = if (repeatIdx != -1) cursor.getString(repeatIdx) else null
        val isAllDay: String = if (isAllDayIdx != -1 && !cursor.isNull(isAllDayIdx)) {
            cursor.getString(isAllDayIdx) ?: "0"
        } else {
            "0"
        }
        // The shift is skipped for an empty or "0" start; e.g. a start of 28800000 with a 28800000
        // offset becomes 0. A non-numeric start throws NumberFormatException here because nothing
        // catches it.
        if (isAllDay == "1" && !TextUtils.isEmpty(startTime) && startTime != "0") {
            startTime = (startTime!!.toLong() - UtcTimeUtils.getTimeZoneOffset()).toString()
        }

        // 已缓存的待办直接跳过
        if (!todoId.isNullOrEmpty() &&
            MetadataGenerateHelper.instance.hasCachedId(queryId, resource, todoId)
        ) {
            // A cached to-do gives no output, and the cache is not cleared on this path.
            return null
        }

        // The map is null when the row has no time zone. Raw remind times are passed unformatted
        // so the mapper can render them in that zone.
        val finalTimeMap =
            TimeFieldMapper.buildTimeMap(
                timezone,
                createTime,
                startTime,
                updateTime,
                finishTime,
                TimeUtils.buildRemindTimes(remindTime, startTime),
            )
        // Uses the same remindTime and the possibly shifted startTime as the raw list above.
        val remindTimes = TimeUtils.buildFormattedRemindTimes(remindTime, startTime)
        val repeatInfo = RRuleParser.parseRRule(repeatRule)
        val finalCreateTime = TimeUtils.formatMillisString(createTime)
        val finalStartTime = TimeUtils.formatMillisString(startTime)
        val finalUpdateTime = TimeUtils.formatMillisString(updateTime)
        val finalFinishTime = TimeUtils.formatMillisString(finishTime)
        val isUnableQuote = StringMatchUtils.isSourceTypeFlagged(sourceType)

        // 描述为空时从分块中获取
        if (description.isNullOrEmpty()) {
            // docID must parse as an Int. The second element of the chunk pair is used, or "" when
            // there is none.
            description = getChunkPair(resource, docId.toInt())?.second ?: ""
        }

        // The to-do's content serves as its title after masking.
        val finalTitle = maskInput(queryId, description, isLocal)

        // 清除缓存
        MetadataGenerateHelper.instance.removeCached(queryId, resource)
        // A non-numeric star value counts as 0.
        val isImportantNum = isImportant.toIntOrNull() ?: 0
        // The flag is true only when the finish time formats to a non-empty string.
        val hasFinishTime = !finalFinishTime.isNullOrEmpty()

        // Create and update times are asserted non-null, while start and finish may stay null.
        val data =
            CalendarTodoMetaData(
                isImportantNum,
                finalCreateTime!!,
                finalStartTime,
                finalUpdateTime!!,
                finalFinishTime,
                hasFinishTime,
                repeatInfo,
                finalTimeMap,
                remindTimes,
                StringMatchUtils.getSourceTypeName(
                    sourceType,
                ) ?: "",
            )

        // The masked content is passed as the title to createLocalData with the cursor, or to
        // createRequestData.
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
}
