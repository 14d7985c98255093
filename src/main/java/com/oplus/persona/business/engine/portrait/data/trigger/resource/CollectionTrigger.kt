package com.oplus.persona.business.engine.portrait.data.trigger.resource

class CollectionTrigger(private val rule: TriggerRule?) : Trigger {
    override fun checkInc(count: Int): Boolean {
        // Without a configured increment the threshold is non-positive, so it never triggers
        return isAtLeast(count, rule?.inc ?: -1)
    }

    override fun checkFirst(count: Int): Boolean {
        // Without a configured first value, any count of 1 or more triggers.
        return isAtLeast(count, rule?.first ?: 1)
    }
}
