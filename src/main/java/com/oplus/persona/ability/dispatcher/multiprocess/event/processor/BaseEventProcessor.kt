/*
 * Routes incoming events to one consumer chosen by the subclass. Construction calls createConsumer
 * once and binds each supported EventType to a lambda that forwards the payload to the matching
 * consumer method. dispatch looks up the lambda for the event and invokes it. Event types with no
 * lambda are only logged. Several routes cast the untyped payload, so callers must send the
 * payload type each event expects.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.event.processor

import com.oplus.persona.ability.dispatcher.multiprocess.data.NetWorkState
import com.oplus.persona.ability.dispatcher.multiprocess.event.EventType
import com.oplus.persona.ability.dispatcher.multiprocess.event.consumer.BaseOpEventConsumer
import com.oplus.persona.ability.dispatcher.multiprocess.event.data.SimpleAccountInfo
import com.oplus.persona.common.log.PsnLog

/**
 * The default event processor base implementation
 */
abstract class BaseEventProcessor : EventProcessor {

    /**
     * Filled once in init and never changed, so every dispatch reaches the same consumer instance.
     */
    val handlers: Map<EventType, (Any?) -> Unit>

    private fun dispatchDmpIdle(consumer: BaseOpEventConsumer, param: Any?) {
        consumer.consumeRaw(param)
    }

    private fun dispatchDmpIndex(consumer: BaseOpEventConsumer, param: Any?) {
        consumer.consumeObject(param)
    }

    private fun dispatchStartup(consumer: BaseOpEventConsumer, param: Any?) {
        consumer.consumeValue(param)
    }

    private fun dispatchSourceSwitch(consumer: BaseOpEventConsumer, param: Any?) {
        consumer.consumeMessage(param)
    }

    private fun dispatchDataChanged(consumer: BaseOpEventConsumer, param: Any?) {
        // Throws ClassCastException if data is not a String, and a cast exception too if data is
        // null.
        consumer.consumeData(param as String)
    }

    private fun dispatchNetworkChanged(consumer: BaseOpEventConsumer, param: Any?) {
        consumer.consumeNetState(param as NetWorkState)
    }

    private fun dispatchAppSwitch(consumer: BaseOpEventConsumer, param: Any?) {
        // Only the Pair type is checked at runtime because of erasure. A Pair with other element
        // types fails later, inside the consumer, when an element is read.
        consumer.consumeAppSwitch(param as Pair<String, Boolean>)
    }

    private fun dispatchAccountGet(consumer: BaseOpEventConsumer, param: Any?) {
        consumer.onAccountInfo(param as SimpleAccountInfo)
    }

    override fun dispatch(event: EventType, data: Any?) {
        // invoke returns Unit, which is never null, so the log branch runs only when no handler is
        // mapped for the event.
        handlers[event]?.invoke(data) ?: PsnLog.debug(javaClass.simpleName, "No consumer found for this event type: $event")
    }

    /**
     * Called from the base-class init block, so it runs before subclass property initializers; an
     * override must not depend on subclass state.
     */
    abstract fun createConsumer(): BaseOpEventConsumer

    init {
        // Built once here and captured by every lambda below.
        val consumer = createConsumer()
        handlers = mapOf(
            EventType.EVENT_DMP_IDLE to { o -> dispatchDmpIdle(consumer, o) },
            EventType.EVENT_DMP_INDEX to { o -> dispatchDmpIndex(consumer, o) },
            EventType.EVENT_STARTUP to { o -> dispatchStartup(consumer, o) },
            EventType.EVENT_SOURCE_SWITCH to { o -> dispatchSourceSwitch(consumer, o) },
            EventType.EVENT_DATA_CHANGED to { o -> dispatchDataChanged(consumer, o) },
            EventType.EVENT_NETWORK_CHANGED to { o -> dispatchNetworkChanged(consumer, o) },
            EventType.EVENT_APP_SWITCH to { o -> dispatchAppSwitch(consumer, o) },
            EventType.EVENT_ACCOUNT_GET to { o -> dispatchAccountGet(consumer, o) },
        )
    }
}
