/*
 * Returns the current token's ssoid, or null when there is no token or reading it throws, which is
 * logged.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AccountHelper

fun PersonaSettingViewModel.queryAccountId(): String? {
    return try {
        AccountHelper.instance.currentToken()?.ssoid
    } catch (e: Throwable) {
        PsnLog.errorWithThrowable("PersonaSettingViewModel", "getAccountSSOID error", e)
        null
    }
}
