package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfig2

/**
 * This is not wrapped in try, so EngineConfig2 errors reach the caller.
 */
fun PersonaSettingViewModel.queryPersonaEngineSwitch(): Boolean {
    return EngineConfig2.isAppSwitchOn()
}
