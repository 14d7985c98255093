/*
 * Result of an asynchronous memory call; the task ID and message may be absent.
 */
package com.oplus.persona.ability.apis

import androidx.annotation.Keep

@Keep
data class AsyncMemoryResponse(
    val code: Int,
    val requestID: String,
    val taskID: String? = null,
    val message: String? = null
)
