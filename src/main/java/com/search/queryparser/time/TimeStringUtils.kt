/*
 * Maps Chinese time words to integers: signed year offsets, season months, zero-based weekday
 * indexes, numbers up to 12 and days of month up to 31. A lookup that misses either returns 0 or
 * parses the input as a decimal Int.
 */
package com.search.queryparser.time

object TimeStringUtils {
    @JvmStatic
    fun yearToInt(input: String): Int {
        // Exact-match lookup: "去" gives -1, "前" gives -2 and "大前" gives -3, while "明" gives 1, "后"
        // gives 2 and "大后" gives 3; "今" and "本" both give 0.
        when (input) {
            "前" -> return -2
            "大前" -> return -3
            "去" -> return -1
            "今" -> return 0
            "本" -> return 0
            "明" -> return 1
            "后" -> return 2
            "大后" -> return 3
        }
        // An unmatched word also yields 0, so callers cannot tell it apart from "今".
        return 0
    }

    @JvmStatic
    fun seasonToInt(input: String): Int {
        // Each word maps to 3, 6, 9 or 12 whatever qualifier it carries; for example, both "初冬"
        // and "晚冬" give 12.
        when (input) {
            "仲冬" -> return 12
            "仲夏" -> return 6
            "仲春" -> return 3
            "冬初" -> return 12
            "冬天" -> return 12
            "冬季" -> return 12
            "初冬" -> return 12
            "初夏" -> return 6
            "初春" -> return 3
            "初秋" -> return 9
            "夏初" -> return 6
            "晚冬" -> return 12
            "夏天" -> return 6
            "夏季" -> return 6
            "夏日" -> return 6
            "夏末" -> return 6
            "晚秋" -> return 9
            "末夏" -> return 6
            "春天" -> return 3
            "春季" -> return 3
            "早春" -> return 3
            "暮春" -> return 3
            "深秋" -> return 9
            "盛夏" -> return 6
            "秋初" -> return 9
            "秋天" -> return 9
            "秋季" -> return 9
        }
        // 0 is not a month, so it marks a word missing from the table.
        return 0
    }

    /**
     * 返回对应的星期几
     *
     * @param input 输入的星期几
     * @return 返回对应数字
     */
    @JvmStatic
    fun weekDayToInt(input: String): Int {
        // "一" gives 0 up through "六", which gives 5, and "天", "日" and "末" all give 6.
        when (input) {
            "一" -> return 0
            "二" -> return 1
            "三" -> return 2
            "四" -> return 3
            "五" -> return 4
            "六" -> return 5
            "天", "日", "末" -> return 6
        }
        // Unknown input also returns 0, the same as "一".
        return 0
    }

    @JvmStatic
    fun timeStringToInt(input: String): Int {
        // "两" is accepted as 2 here, and the table stops at "十二".
        when (input) {
            "一" -> return 1
            "二","两" -> return 2
            "三" -> return 3
            "四" -> return 4
            "五" -> return 5
            "六" -> return 6
            "七" -> return 7
            "八" -> return 8
            "九" -> return 9
            "十" -> return 10
            "十一" -> return 11
            "十二" -> return 12
        }
        // Any other input goes to String.toInt(), so digits like "7" work, while a word outside
        // the table, such as "十三", throws NumberFormatException.
        return input.toInt()
    }

    @JvmStatic
    fun dayOfMonthStringToInt(input: String): Int {
        when (input) {
            "一" -> return 1
            "二" -> return 2
            "三" -> return 3
            "四" -> return 4
            "五" -> return 5
            "六" -> return 6
            "七" -> return 7
            "八" -> return 8
            "九" -> return 9
            "十" -> return 10
            "十一" -> return 11
            "十二" -> return 12
            "十三" -> return 13
            "十四" -> return 14
            "十五" -> return 15
            "十六" -> return 16
            "十七" -> return 17
            "十八" -> return 18
            "十九" -> return 19
            "二十" -> return 20
            "二十一" -> return 21
            "二十二" -> return 22
            "二十三" -> return 23
            "二十四" -> return 24
            "二十五" -> return 25
            "二十六" -> return 26
            "二十七" -> return 27
            "二十八" -> return 28
            "二十九" -> return 29
            "三十" -> return 30
            "三十一" -> return 31
        }
        // Same fallback: Arabic digits parse, while words such as "两" or "三十二" throw
        // NumberFormatException.
        return input.toInt()
    }

    @JvmStatic
    fun isBefore(offset: String): Boolean {
        // Only the exact string "前" counts, so "大前" returns false.
        return offset == "前"
    }
}
