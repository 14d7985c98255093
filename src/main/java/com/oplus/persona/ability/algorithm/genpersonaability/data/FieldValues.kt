/*
 * Pairs one key with a list of string values.
 */
package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

@Keep
data class FieldValues(
    val key: String,
    val values: List<String>,
)
