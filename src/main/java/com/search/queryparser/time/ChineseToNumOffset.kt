/*
 * Holds a pair of integers together with an offset.
 */
package com.search.queryparser.time

data class ChineseToNumOffset(val values: Pair<Int, Int>, val offset: Int)
