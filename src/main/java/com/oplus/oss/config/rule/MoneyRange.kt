/*
 * Stores two integer bounds and converts them to an IntRange.
 */
package com.oplus.oss.config.rule

/**
 * 定义两个数字之间的闭区间
 */
data class MoneyRange(val start: Int, val endInclusive: Int) {
    /**
     * Both ends are included, so 1 and 3 give 1, 2, 3; a start above the end gives an empty range.
     */
    fun toIntRange() = IntRange(start, endInclusive)
}
