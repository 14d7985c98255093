/*
 * Trigger that never fires: the first and incremental checks both always return false.
 */
package com.oplus.persona.business.engine.portrait.data.trigger.resource

class NoopTrigger : Trigger {
    override fun checkInc(count: Int): Boolean {
        return false
    }

    override fun checkFirst(count: Int): Boolean {
        return false
    }
}
