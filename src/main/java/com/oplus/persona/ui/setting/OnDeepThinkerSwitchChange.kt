/*
 * Reads the switch with getDeepThinkerSwitch, logs it, and stores it as enableState.isAgreed in
 * uiState, leaving other enableState fields unchanged.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.flow.update

suspend fun PersonaSettingViewModel.onDeepThinkerSwitchChange() {
    val deepThinkerSwitch = getDeepThinkerSwitch()
    PsnLog.info("PersonaSettingViewModel", "onChange deepThinkerSwitch = $deepThinkerSwitch")
    uiState.update {
        it.copy(enableState = it.enableState.copy(isAgreed = deepThinkerSwitch))
    }
}
