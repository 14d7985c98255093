package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfigManager

/**
 * Runs on the calling thread and lets EngineConfigManager errors propagate.
 */
fun PersonaSettingViewModel.writePersonaEngineSwitch(isSwitchOn: Boolean) {
    EngineConfigManager.setAppSwitch(isSwitchOn)
}
