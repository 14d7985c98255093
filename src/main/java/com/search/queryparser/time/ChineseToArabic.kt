package com.search.queryparser.time

object ChineseToArabic {

    /**
     * 中文数字内部前瞻与后顾使用的字符
     */
    private const val POSITIVE_LOOK_AHEAD = "(?<!\\d|一|二|三|四|五|六|七|八|九|十|百|千|万|亿)"
    /**
     * POSITIVE_LOOK_AHEAD is a negative lookbehind and this is a negative lookahead, so a
     * protected word may not touch an Arabic digit or a Chinese numeral on either side.
     */
    private const val NEGATIVE_LOOK_AHEAD = "(?!\\d|一|二|三|四|五|六|七|八|九|十|百|千|万|亿)"

    /**
     * 中文数字到阿拉伯数字的映射表
     */
    internal val chineseToDigit: Map<String, Int> = mapOf(
        "两千" to 2000,
        "零" to 0,
        "〇" to 0,
        "一" to 1,
        "二" to 2,
        "两" to 2,
        "三" to 3,
        "四" to 4,
        "五" to 5,
        "六" to 6,
        "七" to 7,
        "八" to 8,
        "九" to 9,
        "十" to 10,
        "十一" to 11,
        "十二" to 12,
        "十三" to 13,
        "十四" to 14,
        "十五" to 15,
        "十六" to 16,
        "十七" to 17,
        "十八" to 18,
        "十九" to 19,
        "二十" to 20,
        "二十一" to 21,
        "二十二" to 22,
        "二十三" to 23,
        "二十四" to 24,
        "二十五" to 25,
        "二十六" to 26,
        "二十七" to 27,
        "二十八" to 28,
        "二十九" to 29,
        "三十" to 30,
        "三十一" to 31
    )

    /**
     * 中文数字在日期相关的限制模式
     */
    private val restrictRegexList = listOf(
        // 某某年五一（年五一）节假日 -> 匹配时间时过滤
        "年五一$NEGATIVE_LOOK_AHEAD".toRegex(),
        // 三八节
        "三八节".toRegex(),
        // 前后不能紧挨数字
        "${POSITIVE_LOOK_AHEAD}八一八$NEGATIVE_LOOK_AHEAD".toRegex(),
        "${POSITIVE_LOOK_AHEAD}六一八$NEGATIVE_LOOK_AHEAD".toRegex(),
        "${POSITIVE_LOOK_AHEAD}三一五$NEGATIVE_LOOK_AHEAD".toRegex(),
        // 双十一
        "双十一$NEGATIVE_LOOK_AHEAD".toRegex(),
        // 双十二
        "双十二$NEGATIVE_LOOK_AHEAD".toRegex(),
        // 七七事变
        "${POSITIVE_LOOK_AHEAD}七七事变".toRegex(),
        // 八一建军节
        "${POSITIVE_LOOK_AHEAD}八一建军节".toRegex()
    )

    /**
     * 中文数字表达式正则模式
     */
    private val regex =
        "(?<![星期|周|礼拜])(三十一|二十一|二十二|二十三|二十四|二十五|二十六|二十七|二十八|二十九|十一|十二|十三|十四|十五|十六|十七|十八|十九|三十|二十|十|九|八|七|六|五|四|三|二|一|两|〇|零)(?!夕)".toRegex()

    /**
     * 保存抽取出的中文数字
     */
    var chineseIndexRangeList = mutableListOf<ChineseToNumOffset>()

    /**
     * 替换后阿拉伯数字在输出字符串中的位置
     */
    var digitalIndexRangeList: MutableList<DigitPosition> = mutableListOf()

    /**
     * 在转换替换后，原始字符串的位置映射
     */
    private fun findDigitalPosition(input: List<ChineseToNumOffset>): MutableList<DigitPosition> {
        val outcome = mutableListOf<DigitPosition>()
        if (input.isNotEmpty()) {
            for (i in input.indices) {
                if (i == 0) {
                    val shiftedEnd = input[i].values.second - input[i].offset
                    outcome.add(DigitPosition(Pair(input[i].values.first, shiftedEnd - 1), input[i].offset))
                } else {
                    var savedChars = 0
                    for (j in 0 until i) {
                        savedChars += input[j].offset
                    }
                    // The start shifts left by the characters saved by earlier replacements, and
                    // the end becomes inclusive. For example, "二十一号十号" becomes "21号10号", and 十 at
                    // [4,5) maps to 3..4.
                    val shiftedEnd = input[i].values.second - savedChars - input[i].offset
                    outcome.add(
                        DigitPosition(
                            Pair(
                                input[i].values.first - savedChars,
                                shiftedEnd - 1
                            ), input[i].offset
                        )
                    )
                }

            }
        }
        return outcome
    }

    /**
     * 查找被限制的相关日期词语的位置
     * 如：“八一八”是日期，不应转换成“8一八”
     */
    private fun findRestrictWordsList(input: String): List<Pair<Int, Int>> {
        val outcome = mutableListOf<Pair<Int, Int>>()
        for (re in restrictRegexList) {
            val r = re.findAll(input)
            r.forEach {
                val (start, end) = it.range.run {
                    first to last + 1
                }
                outcome.add(start to end)
            }
        }
        return outcome
    }

    /**
     * 替换所有的中文数字为阿拉伯数字
     * @return 转换后的字符串
     */
    fun replaceChineseNumbers(input: String): String {
        // These are end-exclusive ranges of holiday and date words such as 六一八 or 双十一, which must
        // stay as Chinese.
        val avoid = findRestrictWordsList(input)
        // The regex lists longer numerals first, so 二十一 becomes 21 and not 2 followed by 11; 星期三
        // and 七夕 are not matched.
        val result = regex.replace(input) { match ->
            val (start, end) = match.range.run {
                first to last + 1
            }
            for (s in avoid) {
                // A numeral that overlaps a protected range, or ends exactly where one starts, is
                // kept unchanged.
                if (s.first <= end && s.second >= start) return@replace match.value
            }
            val replacement = chineseToDigit[match.value].run {
                this?.toString() ?: ""
            }
            // This records the input range and the characters saved: 二十一 to "21" saves 1, and 十 to
            // "10" saves -1.
            chineseIndexRangeList.add(
                ChineseToNumOffset(
                    Pair(start, end),
                    end - start - replacement.length
                )
            )
            replacement
        }
        digitalIndexRangeList = findDigitalPosition(chineseIndexRangeList)
        return result
    }
}
