/*
 * Starts an account login only when persona is enabled, with a LoginStatusCallback that sends the
 * result back to this view model.
 */
package com.oplus.persona.ui.impress.viewmodel

import android.content.Context
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.utils.AccountHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AIImpressViewModel.loginAccount(context: Context) {
    if (EngineConfigManager.isPersonaEnabled()) {
        // The login call is made on the main dispatcher.
        withContext(Dispatchers.Main) {
            AccountHelper.instance.login(context, LoginStatusCallback(this@loginAccount))
        }
    }
}
