/*
 * On the IO dispatcher, calls openUninitializedSources and then enables the com.oplus.aimemory
 * data source only when isDataSourceEnabled reports it off.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.business.engine.config.EngineConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PersonaSettingViewModel.openMemorySourceSwitchOnIo() = withContext(Dispatchers.IO){
    with(EngineConfigManager) {
        openUninitializedSources()
        if (!isDataSourceEnabled("com.oplus.aimemory")) {
            setDataSourceSwitch("com.oplus.aimemory", true)
        }
    }
}
