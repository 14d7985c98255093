/*
 * Reads getPersonaEngineSwitch, logs it, and copies it into enableState.isEngineEnabled in
 * uiState; other enableState fields are kept.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.flow.update

suspend fun PersonaSettingViewModel.onPersonaEngineSwitchChange() {
    val personaEngineSwitch = getPersonaEngineSwitch()
    PsnLog.info("PersonaSettingViewModel", "onChange personaEngineSwitch = $personaEngineSwitch")
    uiState.update {
        it.copy(enableState = it.enableState.copy(isEngineEnabled = personaEngineSwitch))
    }
}
