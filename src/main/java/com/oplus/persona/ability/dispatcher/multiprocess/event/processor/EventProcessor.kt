/*
 * Contract for objects that accept a typed event with an untyped payload.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.event.processor

import com.oplus.persona.ability.dispatcher.multiprocess.event.EventType

interface EventProcessor {
    val eventNames: List<String>
    fun dispatch(event: EventType, data: Any?)
}
