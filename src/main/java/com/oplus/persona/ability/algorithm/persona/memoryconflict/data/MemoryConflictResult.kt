/*
 * Pairs a status string with a list of memories tagged with operations, which may be null.
 */
package com.oplus.persona.ability.algorithm.persona.memoryconflict.data

import androidx.annotation.Keep

@Keep
data class MemoryConflictResult(
    val operationList: List<MemoryWithOperation>?,
    val status: String
)
