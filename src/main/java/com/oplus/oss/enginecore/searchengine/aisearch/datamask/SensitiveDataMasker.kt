/*
 * Recognizes dates by trying a fixed list of formats, and replaces characters of sensitive values
 * with random ones of the same kind. normalizeDate parses the input with each pattern in order
 * under strict resolution. On the first success, it formats a random date-time from randomDateTime
 * with that same pattern. isDate only checks whether any pattern succeeded. maskSensitive keeps
 * some leading and trailing letters or digits, depending on length and type, and randomizes the
 * rest.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import kotlin.random.Random

// 日期识别与敏感字段随机化脱敏
object SensitiveDataMasker {
    /**
     * The patterns are tried in order, so ambiguous input such as "01/02/2024" is read month-first
     * by MM/dd/yyyy before dd/MM/yyyy is reached.
     */
    private val datePatterns = listOf(
        // yyyy 优先，全格式
        "yyyy-MM-dd",
        "yyyy/MM/dd",
        "yyyyMMdd",
        "yyyy-MM-dd HH",
        "yyyy/MM/dd HH",
        "yyyyMMdd HH",
        "ss yyyy-MM-dd",
        "ss yyyy/MM/dd",
        "ss yyyyMMdd",

        "MM-dd-yyyy",
        "MM/dd/yyyy",
        "MMddyyyy",
        "MM-dd-yyyy HH",
        "MM/dd/yyyy HH",
        "MMddyyyy HH",
        "ss MM-dd-yyyy",
        "ss MM/dd/yyyy",
        "ss MMddyyyy",

        "dd-MM-yyyy",
        "dd/MM/yyyy",
        "ddMMyyyy",
        "dd-MM-yyyy HH",
        "dd/MM/yyyy HH",
        "ddMMyyyy HH",
        "ss dd-MM-yyyy",
        "ss dd/MM/yyyy",
        "ss ddMMyyyy",
    )

    /**
     * nextLong(totalSeconds + 1) includes both ends of the range, so every second from the start
     * to the end inclusive can be produced.
     */
    @JvmStatic
    private fun randomDateTime(): LocalDateTime {
        // 起始时间：1900-01-01 00:00:00
        val startDateTime = LocalDateTime.of(1900, 1, 1, 0, 0, 0)
        // 结束时间：2100-12-31 23:59:59
        val endDateTime = LocalDateTime.of(2100, 12, 31, 23, 59, 59)

        // 计算起始时间和结束时间之间的总秒数
        val totalSeconds = ChronoUnit.SECONDS.between(startDateTime, endDateTime)

        // 生成一个范围内的随机秒数
        val randomSeconds = Random.nextLong(totalSeconds + 1)

        // 在起始时间基础上加上随机秒数
        return startDateTime.plusSeconds(randomSeconds)
    }

    @JvmStatic
    private fun normalizeDate(input: String): String? {
        for (pattern in datePatterns) {
            val formatter = DateTimeFormatterBuilder()
                .append(DateTimeFormatter.ofPattern(pattern))
                .parseDefaulting(ChronoField.ERA, 1)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT)

            try {
                // Strict parsing rejects impossible dates such as "2023-02-29" under every
                // pattern. The output keeps the input's shape: "2024-02-29" returns a random value
                // in yyyy-MM-dd form.
                LocalDateTime.parse(input, formatter)
                return randomDateTime().format(formatter)
            } catch (e: DateTimeParseException) { /* 继续尝试下一个格式 */ }
        }
        return null
    }

    @JvmStatic
    fun isDate(input: String): Boolean {
        return normalizeDate(input) != null
    }

    @JvmStatic
    fun maskSensitive(senType: String, input: String): String? {
        // Address and Name values are not masked here and return null.
        if (senType == "Address" || senType == "Name") return null
        // 收集字母数字及其索引
        val alphanumericList = mutableListOf<Pair<Int, Char>>()
        input.forEachIndexed { index, char ->
            if (char.isLetterOrDigit()) {
                alphanumericList.add(index to char)
            }
        }
        // 计算掩码策略
        val total = alphanumericList.size
        // 邮箱保留@后的域名部分；@前部分不超过8个字符时全部mask，否则保留前2个
        val (start, end) = if (senType == "Email") {
            val prefixSize = input.substringAfterLast("@").count { it.isLetterOrDigit() }
            val remaining = total - prefixSize
            if (remaining <= 8) 0 to prefixSize else 2 to prefixSize
        } else {
            // For example, "138-1234-5678" has 11 digits, so 3 are kept at each end and the five
            // digits between them are randomized, leaving the dashes.
            when {
                total <= 4 -> 0 to 0
                total <= 7 -> 1 to 1
                total <= 10 -> 2 to 2
                else -> 3 to 3
            }
        }
        // 构建结果
        val result = input.toCharArray()
        for (idx in alphanumericList.indices) {
            val (pos, char) = alphanumericList[idx]
            if (idx in start until (total - end)) {
                // Digits become random ASCII digits and uppercase letters become random A–Z. Other
                // letters, including non-Latin ones, become random a–z.
                result[pos] = when {
                    char.isDigit() -> Random.nextInt(0, 10).digitToChar()
                    char.isUpperCase() -> ('A'..'Z').random()
                    else -> ('a'..'z').random()
                }
            }
        }
        return String(result)
    }
}
