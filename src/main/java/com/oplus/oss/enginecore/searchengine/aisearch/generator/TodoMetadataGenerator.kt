/*
 * Turns a cursor row for a to-do item into an LLM request record. It reads the optional time
 * columns and the repeat rule, formats each timestamp and parses the rule into a map. It also
 * looks up whether the source type is flagged and its display name. When the row's content is
 * empty, the text is taken from the chunk data for the doc id, and it is masked after that. The
 * record is built by createLocalData or createRequestData depending on isLocal.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.TodoMetaData
import com.oplus.oss.enginecore.searchengine.utils.rrule.RRuleParser

class TodoMetadataGenerator(
    private val queryId: String,
    resource: String,
    isDataMask: Boolean
) : BaseLlmMetadataGenerator(resource, isDataMask) {

    @SuppressLint("Range")
    override fun generateData(
        resource: String,
        cursor: Cursor,
        isLocal: Boolean
    ): Any {
        // docID and sourceType are read without a -1 check, so both columns must exist in the
        // cursor.
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val textReviewResult = readTextReviewResult(cursor)

        val sourceType =
            cursor.getString(cursor.getColumnIndex("sourceType"))

        val contentIndex = cursor.getColumnIndex("content")
        val finishTimeIndex = cursor.getColumnIndex("finish_time")
        val createTimeIndex = cursor.getColumnIndex("create_time")
        val updateTimeIndex = cursor.getColumnIndex("update_time")
        val alarmTimeIndex = cursor.getColumnIndex("alarm_time")
        val alarmNextTimeIndex = cursor.getColumnIndex("alarm_next_time")
        val repeatRuleIndex = cursor.getColumnIndex("repeat_rule")

        // Optional columns fall back to "" when absent, and repeat_rule falls back to null.
        var content = if (contentIndex != -1) {
            cursor.getString(contentIndex)
        } else {
            ""
        }
        val createTimeTimeStamp =
            if (createTimeIndex != -1) cursor.getString(createTimeIndex) else ""
        val updateTimeTimeStamp =
            if (updateTimeIndex != -1) cursor.getString(updateTimeIndex) else ""
        val finishTimeTimeStamp =
            if (finishTimeIndex != -1) cursor.getString(finishTimeIndex) else ""
        val alarmTimeStamp = if (alarmTimeIndex != -1) cursor.getString(alarmTimeIndex) else ""
        val alarmNextTimeStamp =
            if (alarmNextTimeIndex != -1) cursor.getString(alarmNextTimeIndex) else ""
        val repeatRule = if (repeatRuleIndex != -1) cursor.getString(repeatRuleIndex) else null

        val createTime = TimeUtils.formatMillisString(createTimeTimeStamp)
        val updateTime = TimeUtils.formatMillisString(updateTimeTimeStamp)
        val finishTime = TimeUtils.formatMillisString(finishTimeTimeStamp)
        val alarmTime = TimeUtils.formatMillisString(alarmTimeStamp)
        val alarmNextTime = TimeUtils.formatMillisString(alarmNextTimeStamp)
        // parseRRule receives null when repeat_rule is absent, and a null map is stored as "" in
        // the metadata.
        val repeatRuleMap: Map<String, String>? = RRuleParser.parseRRule(repeatRule)

        // sourceType must be non-null here, and the same value also supplies the source type name
        // below.
        val isSourceTypeFlag = StringMatchUtils.isSourceTypeFlagged(sourceType!!)
        // content为空时，从分块数据中获取内容
        if (content.isNullOrEmpty()) {
            // docID must parse as an Int for the chunk lookup; the second value of the returned
            // pair becomes the content, or "" when no pair is found.
            val wordWithType = getChunkPair(resource, docId!!.toInt())
            content = wordWithType?.second ?: ""
        }
        // Masking runs after the chunk fallback, so text taken from chunks is masked as well.
        content = maskInput(queryId, content, isLocal)

        // The finished flag is true exactly when the formatted finish time is non-empty.
        val metaData = TodoMetaData(
            createTime!!,
            updateTime!!,
            finishTime!!,
            finishTime.isNotEmpty(),
            alarmTime!!,
            alarmNextTime!!,
            repeatRuleMap ?: "",
            StringMatchUtils.getSourceTypeName(sourceType) ?: ""
        )
        // Only the local record also receives the cursor; both paths get the same masked content
        // and metadata.
        return if (isLocal) {
            createLocalData(
                docId!!,
                content,
                metaData,
                cursor,
                isSourceTypeFlag,
                textReviewResult
            )
        } else {
            createRequestData(
                docId!!,
                content,
                metaData,
                isSourceTypeFlag,
                textReviewResult
            )
        }
    }
}
