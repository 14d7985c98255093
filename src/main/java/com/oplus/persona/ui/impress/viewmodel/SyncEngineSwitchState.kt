/*
 * Reads both engine switches and publishes one combined state, which is true only when both
 * switches are on.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.viewmodel.AIImpressViewModel.Companion.TAG

internal fun AIImpressViewModel.syncEngineSwitchState() {
    val dtEnabled = EngineConfigManager.isDeepThinkerSwitchOn()
    val peEnabled = EngineConfigManager.isAppSwitchOn()
    PsnLog.debug(
        TAG,
        "personaEngineSwitch onChange dtSwitch:$dtEnabled, peSwitch:$peEnabled"
    )
    // postValue can be called from any thread, and observers receive the value later on the main
    // thread.
    _engineSwitchState.postValue(dtEnabled && peEnabled)
}
