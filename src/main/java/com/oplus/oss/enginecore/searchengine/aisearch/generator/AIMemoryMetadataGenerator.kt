/*
 * Converts one cursor row of AI memory data into metadata for the LLM stage. generateData reads
 * the row's source type, builds an AIMemoryMetaData through buildMetadata, then passes it with the
 * doc id and review flag to the base class. It uses createLocalData when raw content is attached
 * and createRequestData otherwise. Text and summary go through maskInput with this generator's
 * queryId, and summaries of non-origin memories are first shortened by truncateText.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.InstanceCache
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.AIMemoryMetaData
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter

class AIMemoryMetadataGenerator(
    private val queryId: String,
    resource: String,
    isDataMask: Boolean
) : BaseLlmMetadataGenerator(resource, isDataMask) {

    @SuppressLint("Range")
    override fun generateData(
        resource: String,
        cursor: Cursor,
        attachRaw: Boolean
    ): Any {
        // The sourceType cell must be non-null or the assertion throws; the flagged result decides
        // whether buildMetadata may fall back to titleSummary.
        val sourceType = cursor.getString(cursor.getColumnIndex("sourceType"))!!
        val match = StringMatchUtils.isSourceTypeFlagged(sourceType)

        // build metadata
        val item = buildMetadata(cursor, sourceType, match, attachRaw)
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val reviewFlag = readTextReviewResult(cursor)

        if (attachRaw) {
            // On the raw path the content is the dataText already passed through maskInput, and
            // docID must be non-null.
            val originContent = item.dataText!!
            return createLocalData(docId!!, originContent, item, cursor, match, reviewFlag)
        }

        val cleanContent = ""

        return createRequestData(docId!!, cleanContent, item, match, reviewFlag)
    }

    @SuppressLint("Range")
    private fun buildMetadata(
        cursor: Cursor, sourceType: String, match: Boolean?, attachRaw: Boolean
    ): AIMemoryMetaData {
        // A missing chunkID column gives null here, unlike getColumnString, which gives an empty
        // string for a missing column.
        val chunkId: String? = when (val columnIndex = cursor.getColumnIndex("chunkID")) {
            -1 -> null
            else -> cursor.getString(columnIndex)
        }

        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val rawText = getColumnString(cursor, "dataText") ?: ""
        var textData = rawText
        // Empty text falls back to titleSummary unless the source type is flagged; a null flag
        // counts as not flagged.
        if (textData.isEmpty() && match != true) {
            textData = getColumnString(cursor, "titleSummary") ?: ""
        }
        val sourceTypeValue = sourceType.toIntOrNull()
        // A numeric source type with bit 6 set, as hasBit reports it, blanks the text whatever the
        // fallback gave; non-numeric types skip this check.
        if (sourceTypeValue != null && StringMatchUtils.hasBit(sourceTypeValue, 6)) {
            textData = ""
        }
        val memoryType = getColumnString(cursor, "memoryType")
        val summary = getColumnString(cursor, "summary") ?: ""
        // Only memories whose type is null, empty or "origin" keep the full summary; any other
        // type is cut by truncateText.
        val originSummary = if (memoryType.isNullOrEmpty() || memoryType == "origin") {
            summary
        } else {
            truncateText(summary)
        }
        return AIMemoryMetaData(
            /* chunkID = */ chunkId,
            /* memoryId = */ getColumnString(cursor, "memoryId"),
            /* dataText = */ maskInput(queryId, textData, attachRaw),
            /* attachmentsPaths = */ getColumnString(cursor, "attachmentsPaths"),
            /* attachmentsTexts = */ getColumnString(cursor, "attachmentsTexts"),
            /* screenshot = */ getColumnString(cursor, "screenshot"),
            /* title = */ getColumnString(cursor, "title"),
            /* summary = */ maskInput(queryId, originSummary, attachRaw),
            /* prePageTitle = */ "",
            /* labels = */ getColumnString(cursor, "labels"),
            /* sceneType = */ getColumnString(cursor, "sceneType"),
            /* keywords = */ getColumnString(cursor, "keywords"),
            /* intent = */ getColumnString(cursor, "intent"),
            /* appName = */ getColumnString(cursor, "appName"),
            /* deepLink = */ getColumnString(cursor, "deeplink"),
            /* dataCategory = */ getColumnString(cursor, "dataCategory"),
            /* extraData = */ getColumnString(cursor, "extraData"),
            /* subSceneData = */ getColumnString(cursor, "subSceneData"),
            /* createdTimeStr = */ TimeUtils.formatMillisString(getColumnString(cursor, "createdTime")),
            /* updateTimeStr = */ TimeUtils.formatMillisString(getColumnString(cursor, "updateTime")),
            /* recycleTimeStr = */ TimeUtils.formatMillisString(getColumnString(cursor, "recycleTime")),
            /* notes = */ getColumnString(cursor, "notes"),
            /* entities = */ getColumnString(cursor, "entitiesContents"),
            /* schedulesTimes = */ getColumnString(cursor, "schedulesTimes"),
            /* schedulesContents = */ getColumnString(cursor, "schedulesContents"),
            docId,
            /* sourceType = */ StringMatchUtils.getSourceTypeName(sourceType) ?: "",
            memoryType
        )
    }

    /**
     * Returns the first chunk from the shared splitter, or the whole text if the splitter yields
     * no chunk. Without a splitter instance it falls back to a hard cut, e.g. a 700-char summary
     * becomes its first 512 chars.
     */
    private fun truncateText(text: String): String {
        if (text.isEmpty()) {
            return text
        }
        val splitter = InstanceCache.getInstance(RecursiveCharacterTextSplitter::class.java)
            ?: run {
                DmpLog.report(
                    TAG,
                    "get RecursiveCharacterTextSplitter single instance return null, truncate text to 512 chars"
                )
                if (text.length > 512) {
                    return text.substring(0, 512)
                } else {
                    return text
                }
            }
        return splitter.splitText(text).firstOrNull()?.text ?: text

    }

    /**
     * Returns an empty string when the column is absent and the cell value, possibly null, when it
     * is present, so the ?: "" fallbacks above only act on null cells.
     */
    private fun getColumnString(cursor: Cursor, columnName: String): String? {
        val index = cursor.getColumnIndex(columnName)
        return if (index != -1) cursor.getString(index) else ""
    }

    companion object {
        private const val TAG = "AIMemoryMetadataGenerator"
    }
}
