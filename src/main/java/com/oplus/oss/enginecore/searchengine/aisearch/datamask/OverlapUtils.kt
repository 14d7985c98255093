package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * 滑动窗口重叠计算工具
 */
object OverlapUtils {

    /**
     * 返回 str 的最长后缀，其中该后缀是 pattern 的前缀；没有则返回空串。
     */
    @JvmStatic
    fun longestOverlapSuffix(str: String, pattern: String): String {
        // Suffixes are tried from longest to shortest, so the first match is the longest overlap.
        // For example, "ab【订" with "【订单】" gives "【订" (length 2).
        if (str.isEmpty() || pattern.isEmpty()) return ""
        // 遍历 str 的所有后缀
        for (i in 0 until str.length) {
            val suffix = str.substring(i) // str 的从 i 开始到末尾的后缀
            if (pattern.startsWith(suffix)) {
                return suffix // 第一个匹配的就是最长的
            }
        }
        return ""
    }

    /**
     * 返回 [longestOverlapSuffix] 的长度。
     */
    @JvmStatic
    fun overlapLength(str: String, pattern: String): Int {
        return longestOverlapSuffix(str, pattern).length
    }
}
