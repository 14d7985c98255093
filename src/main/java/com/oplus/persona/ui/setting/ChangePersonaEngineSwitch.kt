/*
 * Logs a new persona engine switch value, applies it through setPersonaEngineSwitch, then reports
 * it to SettingDataTracker.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.setting.trace.SettingDataTracker

suspend fun PersonaSettingViewModel.changePersonaEngineSwitch(isSwitchOn: Boolean) {
    PsnLog.info("PersonaSettingViewModel", "changePersonaEngineSwitch to $isSwitchOn")
    setPersonaEngineSwitch(isSwitchOn)
    // Tracing runs only after setPersonaEngineSwitch returns without throwing.
    SettingDataTracker.getInstance().traceAppConfigsInfo(AppContextHolder.instance.getAppContext(), isSwitchOn)
}
