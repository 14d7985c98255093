package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfig2

/**
 * Runs on the caller's thread, with no switch to Dispatchers.IO.
 */
fun PersonaSettingViewModel.writeDeepThinkerSwitch(isSwitchOn: Boolean) {
    EngineConfig2.setDeepThinkerSwitch(isSwitchOn)
}
