package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.config.EngineConfig
import com.oplus.persona.common.log.PsnLog

/**
 * Reports the combined engine state: on only when both switches are on.
 */
internal fun AIImpressViewModel.syncEngineSwitchState() {
    val dtEnabled = EngineConfig.isDtSwitchOn()
    val peEnabled = EngineConfig.isPeSwitchOn()
    PsnLog.debug(
        TAG,
        "personaEngineSwitch onChange dtSwitch:$dtEnabled, peSwitch:$peEnabled"
    )
    engineSwitchState.postValue(dtEnabled && peEnabled)
}
