/*
 * Holds two optional temperature limits, read per method from JSON.
 */
package com.oplus.oss.config

data class SAUWorkConfig(
    val createMaxTemperature: Int?,
    val moreBatchMaxTemperature: Int?
)
