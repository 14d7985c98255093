/*
 * Holds one reply from the impression service: a status code, success flag, request and trace IDs,
 * timing values and an optional payload of generic type T with an optional message.
 */
package com.oplus.persona.ability.algorithm.impress.response

import androidx.annotation.Keep

@Keep
data class ImpressResponse<T>(
    val code: Int,
    val successful: Boolean,
    val requestID: String,
    val traceId: String,
    val receiveTime: Long,
    val responseTime:Long,
    val duration:Int,
    val data: T?,
    val message: String?
) {
    /**
     * Prints only whether data is non-null, never the payload itself.
     */
    override fun toString(): String {
        return "ImpressResponse(code=$code, successful=$successful, requestID='$requestID', traceId='$traceId'" +
                ", receiveTime=$receiveTime, responseTime=$responseTime, duration=$duration" +
                ", message=$message, has response data: ${data != null}})"
    }
}
