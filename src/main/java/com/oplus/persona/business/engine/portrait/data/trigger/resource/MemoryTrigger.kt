/*
 * Trigger with fallback thresholds of 5 for the first check and 100 per increment, unless the rule
 * supplies its own.
 */
package com.oplus.persona.business.engine.portrait.data.trigger.resource

class MemoryTrigger(private val rule: TriggerRule?) : Trigger {
    override fun checkInc(count: Int): Boolean {
        return isAtLeast(count, rule?.inc ?: 100)
    }

    override fun checkFirst(count: Int): Boolean {
        return isAtLeast(count, rule?.first ?: 5)
    }
}
