package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfigManager

/**
 * Unlike queryCommonInfo, exceptions from EngineConfigManager propagate to the caller.
 */
fun PersonaSettingViewModel.queryDeepThinkerSwitch(): Boolean {
    return EngineConfigManager.isDeepThinkerSwitchOn()
}
