/*
 * Holds a response's code, message and request id, with the poll data nested inside.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

@Keep
data class GenPersonaResult(
    val code: Int,
    val message: String,
    val requestID: String,
    val data: GenPersonaData
)
