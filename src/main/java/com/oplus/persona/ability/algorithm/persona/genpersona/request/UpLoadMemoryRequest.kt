/*
 * Bundles a request ID, user ID, type and Memory list into one upload request.
 */
package com.oplus.persona.ability.algorithm.persona.genpersona.request

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.persona.genmemory.data.Memory

/**
 * Only logs may be null here, and every other field must be supplied.
 */
@Keep
data class UpLoadMemoryRequest(
    val requestID: String,
    val memoryList: List<Memory>,
    val logs: String?,
    val type: String,
    val userID: String
)
