/*
 * Holds a generated persona string with its type, logs and status text.
 */
package com.oplus.persona.ability.algorithm.persona.genpersona.data

import androidx.annotation.Keep

@Keep
data class GenPersonaResult(
    val persona: String,
    val type: String,
    val logs: String,
    val status: String
)
