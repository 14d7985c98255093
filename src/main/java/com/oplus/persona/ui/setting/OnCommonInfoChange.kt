/*
 * Reads the current common info with getCommonInfo, logs it, and replaces only the commonInfo
 * field of uiState.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.flow.update

suspend fun PersonaSettingViewModel.onCommonInfoChange() {
    val commonInfo = getCommonInfo()
    PsnLog.info("PersonaSettingViewModel", "onChange commonInfo = $commonInfo")
    uiState.update {
        it.copy(commonInfo = commonInfo)
    }
}
