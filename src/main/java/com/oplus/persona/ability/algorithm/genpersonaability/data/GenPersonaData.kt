/*
 * Wraps the poll id returned for a successful request.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

@Keep
data class GenPersonaData(
    val pollID: String
)
