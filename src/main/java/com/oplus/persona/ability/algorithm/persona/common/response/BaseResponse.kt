/*
 * Generic response envelope pairing a success flag, code, optional message, request ID and timing
 * values with a nullable payload.
 */
package com.oplus.persona.ability.algorithm.persona.common.response

import androidx.annotation.Keep

@Keep
data class BaseResponse<T>(
    val successful: Boolean,
    val code: Int,
    val message: String?,
    val requestID: String,
    val receiveTime: Long,
    val responseTime: Long,
    val duration: Long,
    val data: T?
)
