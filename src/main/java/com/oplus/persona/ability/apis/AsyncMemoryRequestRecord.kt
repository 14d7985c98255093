/*
 * Has fixed request ID, timestamp and sensitivity fields, plus a task ID and next query interval
 * that can change.
 */
package com.oplus.persona.ability.apis

import androidx.annotation.Keep

@Keep
interface AsyncMemoryRequestRecord {
    val requestID: String
    val timeStamp: Long
    val isSensitive: Boolean
    var taskID: String?
    var nextQueryInterval: Long

    companion object {
        const val DELAY_3_MIN = 180000
    }
}
