/*
 * Shared contract for response choices: an optional Delta and an integer finish reason.
 */
package com.oplus.oss.common.ai.data

interface BaseChoice {
    val delta: Delta?
    val finishReason: Int?
}
