/*
 * Pairs a request id with the poll id for that request.
 */
package com.oplus.persona.ability.algorithm.persona.common.data

import androidx.annotation.Keep

@Keep
data class PollID( val requestId: String, val pollID: String)
