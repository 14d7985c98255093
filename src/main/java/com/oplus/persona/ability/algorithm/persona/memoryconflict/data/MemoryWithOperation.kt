/*
 * Tags a Memory with an integer operation code; this class puts no limit on its value.
 */
package com.oplus.persona.ability.algorithm.persona.memoryconflict.data

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.persona.genmemory.data.Memory

@Keep
data class MemoryWithOperation(
    val memory: Memory,
    val operation: Int
)
