/*
 * Polling request that sends a request id with its poll id.
 */
package com.oplus.persona.ability.algorithm.persona.common.request

import androidx.annotation.Keep

@Keep
data class PollRequest(
        val requestID: String,
        val pollId: String,
)
