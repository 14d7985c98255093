package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfig2

/**
 * Unlike queryCommonInfo, exceptions from EngineConfig2 propagate to the caller.
 */
fun PersonaSettingViewModel.queryDeepThinkerSwitch(): Boolean {
    return EngineConfig2.isDeepThinkerSwitchOn()
}
