/*
 * Logs the requested deep-thinker switch value, then passes it to the view model's
 * setDeepThinkerSwitch.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog

suspend fun PersonaSettingViewModel.changeDeepThinkerSwitch(isSwitchOn: Boolean) {
    PsnLog.info("PersonaSettingViewModel", "changeDeepThinkerSwitch to $isSwitchOn")
    setDeepThinkerSwitch(isSwitchOn)
}
