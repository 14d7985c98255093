/*
 * Stores the user's agreement choice as the data source switch for the com.oplus.aimemory source.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.config.EngineConfigManager

suspend fun AIImpressViewModel.updateUserAgreement(isAgreement: Boolean) {
    EngineConfigManager.setDataSourceSwitch(
        "com.oplus.aimemory",
        isAgreement
    )
}
