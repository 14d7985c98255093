package com.oplus.persona.business.engine.portrait.data.trigger.resource

// ==================== Trigger ====================
interface Trigger {

    /**
     * Check if the incremental count reaches the increment threshold.
     */
    fun checkInc(count: Int): Boolean

    /**
     * Check if the count reaches the threshold of the first trigger.
     */
    fun checkFirst(count: Int): Boolean

    /**
     * True if the threshold is positive and the value is at least the threshold.
     */
    fun isAtLeast(value: Int, threshold: Int): Boolean {
        // A zero or negative threshold disables the check, so a rule can switch a trigger off;
        // e.g. isAtLeast(3, 0) is false.
        return threshold > 0 && value >= threshold
    }
}
