package com.oplus.persona

import com.oplus.persona.ability.dispatcher.multiprocess.event.EventType
import com.oplus.persona.ability.dispatcher.multiprocess.event.consumer.BaseOpEventConsumer
import com.oplus.persona.ability.dispatcher.multiprocess.event.processor.BaseEventProcessor
import com.oplus.persona.business.ipc.service.OriginalEventDispatcher
import com.oplus.persona.common.context.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainProcessEventTest {

    @Test
    fun registeredProcessorGetsStartupAndSwitchEvents() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication())
        val seen = mutableListOf<String>()
        val processor = object : BaseEventProcessor() {
            override val eventNames = listOf("gallery")
            override fun createConsumer() = object : BaseOpEventConsumer() {
                override fun consumeValue(data: Any?) { seen += "startup" }
                override fun consumeAppSwitch(data: Pair<String, Boolean>) { seen += "${data.first}=${data.second}" }
            }
        }
        OriginalEventDispatcher.register(processor)
        OriginalEventDispatcher.dispatch(EventType.EVENT_APP_SWITCH, "oplus.persona.key.app_switch" to true)

        assertEquals(listOf("startup", "oplus.persona.key.app_switch=true"), seen)
    }
}
