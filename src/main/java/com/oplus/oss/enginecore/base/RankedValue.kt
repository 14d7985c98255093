/*
 * Exposes rank, size and index; the default value is -1.0 unless overridden.
 */
package com.oplus.oss.enginecore.base

interface RankedValue {
    fun getRank(): Int
    fun getSize(): Int
    fun getIndex(): Int
    fun getDefaultValue(): Double = -1.0

    companion object
}
