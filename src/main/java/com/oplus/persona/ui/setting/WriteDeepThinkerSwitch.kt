/*
 * Writes the deep-thinker switch straight to EngineConfigManager on the calling thread, with no
 * error handling.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfigManager

fun PersonaSettingViewModel.writeDeepThinkerSwitch(isSwitchOn: Boolean) {
    EngineConfigManager.setDeepThinkerSwitch(isSwitchOn)
}
