/*
 * Gathers string event parameters in insertion order for a tracking call.
 */
package com.oplus.persona.ability.dataadapt.trace

/**
 * 轻量埋点参数收集器。
 */
class EventParams {
    private val params: MutableMap<String, String> = linkedMapOf()

    fun putParam(key: String, value: String): String? = params.put(key, value)

    /**
     * Returns the live map, not a copy, so later putParam calls still show through.
     */
    fun build(): Map<String, String> = params
}
