/*
 * Calls EngineConfigManager.openUninitializedSources on the IO dispatcher, suspending until it
 * finishes, without the aimemory check of openMemorySourceSwitchOnIo.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PersonaSettingViewModel.openSourceSwitchOnIo() = withContext(Dispatchers.IO){
    with(EngineConfigManager) {
        openUninitializedSources()
    }
}
