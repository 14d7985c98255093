/*
 * Sends one "switch_value" event through BaseDataTracker's trackCommon, carrying both engine
 * switch states, the per-source switch map and a fixed sdk_version string.
 */
package com.oplus.persona.business.ipc.service

import com.oplus.persona.ability.dataadapt.trace.BaseDataTracker
import com.oplus.persona.common.ext.toJson

object SwitchValueTracker : BaseDataTracker() {

    fun trackSwitchValue(
        dtSwitch: Boolean,
        personaSwitch: Boolean,
        sourceSwitchMap: Map<String, Boolean>
    ) {
        // Every parameter is a string: the booleans become "true" or "false", and the source map
        // is serialized to JSON.
        val params = mutableMapOf<String, String>()
        params["sdk_version"] = "1.5.0-beta560b6d3"
        params["dt_switch"] = dtSwitch.toString()
        params["persona_switch"] = personaSwitch.toString()
        params["source_switch"] = sourceSwitchMap.toJson()
        trackCommon("switch_value", params)
    }
}
