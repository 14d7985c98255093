package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

/**
 * A Year Month Day triple. Two YMDs are equal if they denote the same
 * date.
 */
data class YearMonthDay(val year: Int, val month: Int, val day: Int) {

    /**
     * Equality and hashing still come from the three fields; only the text changes.
     */
    override fun toString(): String = "YMD(year=$year, month=$month, day=$day)"

}
