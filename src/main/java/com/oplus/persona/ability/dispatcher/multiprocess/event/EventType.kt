package com.oplus.persona.ability.dispatcher.multiprocess.event

enum class EventType {
    EVENT_DMP_IDLE,
    EVENT_DMP_INDEX,
    EVENT_STARTUP,
    EVENT_SOURCE_SWITCH,
    EVENT_DATA_CHANGED,
    EVENT_NETWORK_CHANGED,
    EVENT_APP_SWITCH,
    EVENT_ACCOUNT_GET
}
