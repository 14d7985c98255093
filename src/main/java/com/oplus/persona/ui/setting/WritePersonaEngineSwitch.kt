package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfig2

/**
 * Runs on the calling thread and lets EngineConfig2 errors propagate.
 */
fun PersonaSettingViewModel.writePersonaEngineSwitch(isSwitchOn: Boolean) {
    EngineConfig2.setAppSwitch(isSwitchOn)
}
