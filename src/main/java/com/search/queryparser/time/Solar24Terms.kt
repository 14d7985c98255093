package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * Dates of the solar terms (节气) of the 21st century: day = ⌊Y·0.2422 + C⌋ − ⌊L/4⌋, Y = year % 100,
 * L = Y − 1 for 立春 (before 春分) and Y otherwise.
 */
object Solar24Terms {
    private const val D = 0.2422

    // name -> (month, C)
    private val TERMS = mapOf(
        "立春" to Pair(2, 3.87), "春分" to Pair(3, 20.646), "立夏" to Pair(5, 5.52), "夏至" to Pair(6, 21.37),
        "立秋" to Pair(8, 7.5), "秋分" to Pair(9, 23.042), "立冬" to Pair(11, 7.438), "冬至" to Pair(12, 21.94)
    )

    // years where the formula is one day off
    private val CORRECTIONS = mapOf("立秋2002" to 1, "冬至2021" to -1, "春分2084" to 1, "立冬2089" to 1)

    /**
     * 00:00 of the day of the named term in that year; an unknown name throws IllegalArgumentException.
     */
    fun getSolarTermNum(year: Int, name: String): LocalDateTime {
        val (month, c) = TERMS[name] ?: throw IllegalArgumentException("Unexpected value")
        val y = year % 100
        val l = if (month < 3) y - 1 else y
        val day = (y * D + c).toInt() - Math.floorDiv(l, 4) + (CORRECTIONS[name + year] ?: 0)
        return LocalDateTime.of(year, month, day, 0, 0)
    }
}
