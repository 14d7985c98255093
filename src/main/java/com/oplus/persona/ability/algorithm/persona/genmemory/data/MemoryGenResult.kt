/*
 * Bundles a list of memory records with a status string.
 */
package com.oplus.persona.ability.algorithm.persona.genmemory.data

import androidx.annotation.Keep

@Keep
data class MemoryGenResult(
    val memoryList: List<Memory>,
    val status: String
)
