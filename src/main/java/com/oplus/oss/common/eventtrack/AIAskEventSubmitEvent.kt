/*
 * Submits an event's toString() text as a task event to BuriedManager, from a coroutine on
 * eventScope.
 */
package com.oplus.oss.common.eventtrack

import kotlinx.coroutines.launch

internal fun AIAskEvent.Companion.submitEvent(event: AIAskBaseEvent) {
    eventScope.launch {
        BuriedManager.getInstance().submit(BuriedModel.createTaskEvent(event.toString()))
    }
}
