/*
 * Helpers for the chunk code: substring and date matching, title lookup, source-type bit tests,
 * query parsing and Chinese numeral spelling. Most are pure functions. getDocumentTitle reads the
 * metadata store, and getQueryTerms builds on parseQuery. Several failures come back as empty
 * strings, empty lists or null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.search.queryparser.Query

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONException
import org.json.JSONObject

object StringMatchUtils {
    /**
     * Works down from the longest length and returns the first length for which any substring of
     * s1 occurs in s2. For "abcd" and "xbcy", lengths 4 and 3 fail, then "bc" matches at 2. Null
     * or empty input gives 0.
     */
    @JvmStatic
    fun longestCommonSubstringLength(s1: String?, s2: String?): Int {
        if (s1.isNullOrEmpty() || s2.isNullOrEmpty()) return 0

        val length1 = s1.length
        for (subLength in length1 downTo 1) {
            val commonSubstringFound = (0..length1 - subLength).any { start ->
                val subStr = s1.substring(start, start + subLength)
                s2.contains(subStr)
            }
            if (commonSubstringFound) {
                return subLength
            }
        }
        return 0
    }

    /**
     * Walks the days from start to end inclusive, adding one string per pattern per day; a failing
     * pattern is reported and skipped. Two days with two patterns give four strings, day one's
     * first. A start after the end gives an empty list.
     */
    @JvmStatic
    fun formatDateRange(startTime: LocalDate, endTime: LocalDate, ruleFormat: List<String>): List<String> {
        val result = mutableListOf<String>()
        var date = startTime
        while (!date.isAfter(endTime)) {
            ruleFormat.forEach { pattern ->
                try {
                    val formatDate = date.format(DateTimeFormatter.ofPattern(pattern))
                    result.add(formatDate)
                } catch (e: Exception) {
                    DmpLog.report(TAG, "wrong format parttern")
                }
            }
            date = date.plusDays(1)
        }
        return result
    }

    /**
     * Returns the stored title field of the record at this offset. A missing record or null field
     * gives an empty string.
     */
    @JvmStatic
    fun getDocumentTitle(indexId: Int, offset: Int): String {
        val record = DatabaseManager.getInstance().getMetaRecordByOffset(indexId, offset)
        if (record != null) {
            val fieldId = ConfigManager.getInstance().getIndexConfig(indexId)
                .getStoreFieldId("title").toShort()
            return record.getFieldValue(fieldId)?.toString() ?: ""
        }
        return ""
    }

    /**
     * Non-numeric input counts as 0 and gives null. Bits are tested in the order 5, 4, 9, so "48"
     * gives "precise" and "528" gives "condition".
     */
    @JvmStatic
    fun getSourceTypeName(sourceType: String): String? {
        val sourceTypeFlag = sourceType.toIntOrNull() ?: 0
        return when {
            hasBit(sourceTypeFlag, 5) -> "precise"
            hasBit(sourceTypeFlag, 4) -> "condition"
            hasBit(sourceTypeFlag, 9) -> "groundTruth"
            else -> null
        }
    }

    /**
     * Sends index, keyword, search strategy and the context's source name as callingPackage to the
     * shared parser; any exception is logged and gives null.
     */
    @JvmStatic
    fun parseQuery(searchContext: SearchContext): Query? {
        val request = searchContext.syntaxRequest
        val queryJson = JSONObject()
        try {
            queryJson.put("index", request.index)
            queryJson.put("keyword", request.keyword)
            queryJson.put("searchStrategy", request.searchStrategy)
            queryJson.put("callingPackage", searchContext.sourceName)
            return QueryParserProxy.getInstance().parseJson(queryJson)
        } catch (e: JSONException) {
            DmpLog.error(TAG, "query json generate fail, exception:$e")
        } catch (e: Exception) {
            DmpLog.error(TAG, "fail to parse query")
        }
        return null
    }

    /**
     * Returns the words of the parsed terms, or an empty list if parsing fails or there are no
     * terms.
     */
    @JvmStatic
    fun getQueryTerms(searchContext: SearchContext): List<String> {
        val query = parseQuery(searchContext)
        if (query != null) {
            val terms = query.terms?.map { it.word }
            if (terms != null) {
                return terms
            }
        }
        return emptyList()
    }

    /**
     * Returns true only when bit 7 is set; otherwise it returns null, never false.
     */
    @JvmStatic
    fun isSourceTypeFlagged(sourceType: String): Boolean? {
        val sourceTypeFlag = sourceType.toIntOrNull() ?: 0
        if (hasBit(sourceTypeFlag, 7)) {
            return true
        }
        return null
    }

    /**
     * Kotlin's shl keeps only five bits of the count, so without this guard 1 shl 32 would test
     * bit 0. Bit 31 is true for any negative value.
     */
    @JvmStatic
    fun hasBit(value: Int, bit: Int): Boolean {
        if (bit < 0 || bit >= 32) {
            return false
        }
        return value and (1 shl bit) != 0
    }

    // Spells 1..10000 in lowercase Chinese numerals
    @JvmStatic
    fun toChineseNumeral(number: Int): String {
        // Values outside the range give an empty string. 10000 is handled whole, so the loop below
        // only ever sees four digits.
        if (number < 1 || number > 10000) {
            DmpLog.report(TAG, "invalid money input")
            return ""
        }
        if (number == 10000) {
            return "一万"
        }
        // Each nonzero digit is written with its unit. 零 is written once after a gap of zeros that
        // follows a written digit, so 1001 gives 一千零一 and 1010 gives 一千零一十.
        val digits = listOf(number / 1000, (number % 1000) / 100, (number % 100) / 10, number % 10)
        val units = listOf("千", "百", "十", "")

        val builder = StringBuilder()
        var shouldAppendZero = false
        var hasPrevHighDigit = false

        for (i in digits.indices) {
            val digit = digits[i]
            val unit = units[i]

            if (digit > 0) {
                if (shouldAppendZero && hasPrevHighDigit) {
                    builder.append("零")
                }
                // A leading ten drops the 一, so 15 gives 十五, while 115 gives 一百一十五.
                if (digit == 1 && i == 2 && !shouldAppendZero) {
                    builder.append(unit)
                } else {
                    builder.append(
                        when (digit) {
                            1 -> "一"
                            // Only the thousands place uses 两, so 2000 gives 两千 and 222 gives
                            // 二百二十二.
                            2 -> if (i == 0) "两" else "二"
                            3 -> "三"
                            4 -> "四"
                            5 -> "五"
                            6 -> "六"
                            7 -> "七"
                            8 -> "八"
                            9 -> "九"
                            else -> ""
                        }
                    ).append(unit)
                }
                shouldAppendZero = true
                hasPrevHighDigit = false
            } else if (shouldAppendZero) {
                // 零 is set up only when a nonzero digit still follows, so 1200 gives 一千二百.
                hasPrevHighDigit = digits.subList(i + 1, digits.size).any { it > 0 }
            }
        }

        return builder.toString()
    }

    // Spells 1..10000 in capital (financial) Chinese numerals
    @JvmStatic
    fun toChineseCapitalNumeral(number: Int): String {
        // Uses the same range check, zero rule and digit split as toChineseNumeral, but without
        // its special cases, so 15 gives 壹拾伍 and 2000 gives 贰仟.
        if (number < 1 || number > 10000) {
            DmpLog.report(TAG, "invalid money input")
            return ""
        }
        if (number == 10000) {
            return "壹万"
        }
        val digits = listOf(number / 1000, (number % 1000) / 100, (number % 100) / 10, number % 10)
        val units = listOf("仟", "佰", "拾", "")

        val builder = StringBuilder()
        var shouldAppendZero = false
        var hasPrevHighDigit = false

        for (i in digits.indices) {
            val digit = digits[i]
            val unit = units[i]

            if (digit > 0) {
                if (shouldAppendZero && hasPrevHighDigit) {
                    builder.append("零")
                }
                builder.append(
                    when (digit) {
                        1 -> "壹"
                        2 -> "贰"
                        3 -> "叁"
                        4 -> "肆"
                        5 -> "伍"
                        6 -> "陆"
                        7 -> "柒"
                        8 -> "捌"
                        9 -> "玖"
                        else -> ""
                    }
                ).append(unit)
                shouldAppendZero = true
                hasPrevHighDigit = false
            } else if (shouldAppendZero) {
                hasPrevHighDigit = digits.subList(i + 1, digits.size).any { it > 0 }
            }
        }

        return builder.toString()
    }

    /**
     * A member extension, so Kotlin callers need StringMatchUtils in scope. It reads the string as
     * epoch milliseconds, converts it to zoneId time and formats it. Non-numeric text or a bad
     * pattern gives null.
     */
    @JvmStatic
    @JvmOverloads
    fun String.formatEpochMillis(
        pattern: String = "yyyy-MM-dd HH:mm:ss",
        zoneId: ZoneId = ZoneId.systemDefault()
    ): String? {
        return try {
            LocalDateTime.ofInstant(Instant.ofEpochMilli(this.toLong()), zoneId)
                .format(DateTimeFormatter.ofPattern(pattern))
        } catch (e: Exception) {
            null
        }
    }

    private const val TAG = "StringMatchUtils"
}
