package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfigManager

/**
 * This is not wrapped in try, so EngineConfigManager errors reach the caller.
 */
fun PersonaSettingViewModel.queryPersonaEngineSwitch(): Boolean {
    return EngineConfigManager.isAppSwitchOn()
}
