package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.config.EngineConfig2

suspend fun AIImpressViewModel.updateUserAgreement(isAgreement: Boolean) {
    // isAgreement is stored under the fixed "com.oplus.aimemory" identifier.
    EngineConfig2.setDataSourceSwitch(
        "com.oplus.aimemory",
        isAgreement
    )
}
