/*
 * Pairs two integers with an offset, the same shape as ChineseToNumOffset.
 */
package com.search.queryparser.time

data class DigitPosition(val values: Pair<Int, Int>, val offset: Int)
