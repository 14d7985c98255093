/*
 * Work states, each paired with its string name for external use.
 */
package com.oplus.oss.provider

enum class WorkEvent(val event: String) {
    DATA_CHANGED("dataChanged"),
    DMP_INDEX("indexing"),
    DMP_IDLE("idle")
}
