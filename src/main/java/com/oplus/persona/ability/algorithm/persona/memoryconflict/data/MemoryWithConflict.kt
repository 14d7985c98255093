/*
 * Pairs one Memory with the list of other Memory entries it conflicts with.
 */
package com.oplus.persona.ability.algorithm.persona.memoryconflict.data

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.persona.genmemory.data.Memory

@Keep
data class MemoryWithConflict(
    val memory: Memory,
    val conflictList: List<Memory>
)
