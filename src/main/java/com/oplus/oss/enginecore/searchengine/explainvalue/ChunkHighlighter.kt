/*
 * Builds the highlight result for one field of a search hit. highlight() rejects a null or empty
 * field or content, cleans markdown for one resource, then processHighlight picks a path. With no
 * keywords it returns a fixed "0 0" position, and trimmed text only for the "content" field. With
 * keywords it tries each keyword group in turn: it cuts a snippet around the group, finds where
 * each keyword sits inside that snippet, merges the positions and returns the first group that
 * yields any. The finished map is stored under the field name, or under "text" for note content.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.graphics.Point
import android.text.TextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.MarkdownUtils

/**
 * 高亮处理器，对摘要增加 Position 和高亮处理
 */
class ChunkHighlighter(
    private val prefixCount: Int = PREFIX_COUNT,
    private val suffixCount: Int = SUFFIX_COUNT
) {
    /**
     * 根据关键字异同处理，得到前后缀以及切词坐标
     */
    private fun processHighlight(
        resource: String?,
        field: String?,
        content: String?,
        keywords: List<List<String>>?
    ): Map<String, Any> {
        // A null or empty keyword list takes the fixed-position path. When no keyword group
        // matches, the null result becomes an empty map, which highlight() treats as no result.
        return if (keywords.isNullOrEmpty()) {
            processEmptyKeywords(resource, field, content)
        } else {
            processWithKeywords(resource, field, content, keywords) ?: mutableMapOf()
        }
    }

    /**
     * 关键字为空时的处理逻辑
     */
    private fun processEmptyKeywords(
        resource: String?,
        field: String?,
        content: String?
    ): MutableMap<String, Any> {
        DmpLog.info(TAG, "resource: [$resource], field: [$field] has no keywords")
        val fieldMap = mutableMapOf<String, Any>()

        // Only the "content" field gets a trimmed text entry. Other fields carry just the position
        // and the two flags.
        if (field == "content") {
            val content = BaseCutSubString.trimContentWithoutKeyword(content)
            fieldMap["content"] = content ?: ""
        }
        fieldMap["position"] = EMPTY_POSITION_STR
        fieldMap["hasPrefix"] = false
        fieldMap["hasSuffix"] = false
        return fieldMap
    }

    /**
     * 存在关键字时的处理逻辑
     */
    private fun processWithKeywords(
        resource: String?,
        field: String?,
        content: String?,
        keywords: List<List<String>>
    ): MutableMap<String, Any>? {
        // Each keyword is normalized with BaseHighlighter.normalizeTitle, and the grouping is
        // kept, so every group is matched as a unit.
        val highlightKeywords = keywords.map { items ->
            items.map { item -> BaseHighlighter.normalizeTitle(item) }
        }

        // One cutter serves all groups. hasPrefix() and hasSuffix() are read right after a
        // successful cut, so they describe the snippet that is returned.
        val cutSubString = AFullCompleteSentenceCutSubString(prefixCount, suffixCount, false, false)
        // Groups are tried in order and the first one that yields positions returns at once. A
        // group is skipped when its cut is null or it has no positions.
        highlightKeywords.forEach { highlightKeyword ->
            val subString = cutSubString.cut(highlightKeyword, content) ?: return@forEach
            val posList = processKeywordPositions(resource, field, subString, highlightKeyword) ?: return@forEach
            val posListStr = BaseHighlighter.posListToString(posList)
            return mutableMapOf(
                "content" to subString,
                "position" to (posListStr ?: ""),
                "hasPrefix" to cutSubString.hasPrefix(),
                "hasSuffix" to cutSubString.hasSuffix()
            )
        }
        // This is reached when every group failed, for example when content is null or no keyword
        // occurs in any snippet.
        return null  // 未找到有效匹配
    }

    /**
     * 查找所有keyword对应的切词坐标
     */
    private fun processKeywordPositions(
        resource: String?,
        field: String?,
        content: String,
        keywords: List<String>
    ): ArrayList<Point>? {
        // Positions are computed against the cut snippet, not the full content, so they index into
        // the returned "content" text.
        val pointList = ArrayList<Point>()
        for (keyword in keywords) {
            var terms: List<Point>? = HighlightParser.Builder()
                .setKeyword(keyword)
                .setIsCrop(false)
                .setHighlightCounter(false)
                .build()
                .getPosition(content)
            // An empty result becomes null, so the log line and the addAll call treat "no match"
            // the same way.
            if (terms.isNullOrEmpty()) terms = null
            DmpLog.debug(TAG, "resource: [$resource], field: [$field], keyword: ${DmpLog.sanitize(keyword)} , term = $terms")
            terms?.let { pointList.addAll(it) }
        }
        // Points from all keywords of the group are pooled and passed to HighlightParser.merge. An
        // empty pool returns null so the caller skips this group.
        return if (pointList.isNotEmpty()) {
            HighlightParser.merge(pointList) as ArrayList<Point>
        } else {
            null
        }
    }

    /**
     * Returns a one-entry map from the field key to its highlight map, or null when the field or
     * content is null or empty, or when no keyword group matched.
     */
    fun highlight(
        resource: String?,
        field: String?,
        content: String?,
        keywords: List<List<String>>?
    ): MutableMap<String, Any>? {
        val result = HashMap<String, Any>()
        if (field.isNullOrEmpty() || content.isNullOrEmpty()) {
            DmpLog.debug(TAG, "resource: [$resource], field: [$field] is null or empty content")
            return null
        }
        var processContent = content
        // For this resource, arrows are normalized and emphasis markers stripped before cutting,
        // so the positions refer to the cleaned text.
        if (TextUtils.equals(resource, "com.oplus.aimemory#donate_AIMemory")) {
            processContent = with(MarkdownUtils) { processContent.normalizeArrows() }
            processContent = MarkdownUtils.stripEmphasis(processContent)
        }
        // 根据 field 处理关键字，得到高亮工具
        val fieldMap: Map<String, Any> = processHighlight(resource, field, processContent, keywords)
        // Only the keyword path can produce an empty map, because the no-keyword path always sets
        // a position.
        if (fieldMap.isEmpty()) {
            DmpLog.info(TAG, "resource: [$resource], field: [$field] fieldMap is empty")
            return null
        }
        // Note resources store their content highlight under "text" rather than "content".
        if (TextUtils.equals(field, "content") &&
            (TextUtils.equals(resource, "com.coloros.note#note") ||
                    TextUtils.equals(resource, "com.oneplus.note#note"))) {
            result["text"] = fieldMap
        } else {
            // 放进表结构
            result[field] = fieldMap
        }
        return result
    }

    companion object {
        const val TAG = "ChunkHighlighter"
        /**
         * These are the default prefix and suffix counts passed to
         * AFullCompleteSentenceCutSubString when the constructor gets none.
         */
        const val PREFIX_COUNT = 30
        const val SUFFIX_COUNT = 30
        const val EMPTY_POSITION_STR = "0 0"
    }
}
