package com.oplus.persona.ability.dataadapt.dmp.data

/** The work states DMP reports on its events uri (see oss WorkEvent). */
enum class DmpWorkEvent(val event: String) {
    DMP_IDLE("idle"),
    DMP_INDEX("indexing"),
    DATA_CHANGED("dataChanged"),
    UNDEFINED("");

    fun description(): String = "$name($event)"

    companion object {
        fun parse(event: String?): DmpWorkEvent = entries.firstOrNull { it.event == event && it != UNDEFINED } ?: UNDEFINED
    }
}
