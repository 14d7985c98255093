/*
 * Logs the code and message of an account login response, then hands the response to the view
 * model's handleLoginResponse.
 */
package com.oplus.persona.ui.impress.viewmodel

import androidx.lifecycle.viewModelScope
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AccountHelper
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import kotlinx.coroutines.launch

class LoginStatusCallback(
    private val model: AIImpressViewModel,
) : AccountHelper.LoginCallback {

    override fun call(response: AcApiResponse<AcAccountToken>) {
        PsnLog.d(
            "ai.engine.business.impress.AIImpressViewModel"
        ) { "login account and response code is ${response.code} message is ${response.msg}" }
        // Running the handler in viewModelScope ties it to the view model's lifetime, so it is
        // cancelled once the model is cleared.
        model.viewModelScope.launch {
            model.handleLoginResponse(response)
        }
    }
}
