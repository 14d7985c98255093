/*
 * Carries a request ID and the list of memories with conflicts to upload.
 */
package com.oplus.persona.ability.algorithm.persona.memoryconflict.request

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.persona.memoryconflict.data.MemoryWithConflict

@Keep
data class UpLoadConflictMemoryRequest(
    val requestID: String,
    val conflictData: List<MemoryWithConflict>
)
