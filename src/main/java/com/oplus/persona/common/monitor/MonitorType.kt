package com.oplus.persona.common.monitor

enum class MonitorType {
    TIME_MONITOR,
    SYSTEM_MONITOR
}
