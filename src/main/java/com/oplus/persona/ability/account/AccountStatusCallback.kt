/*
 * Receives queryAccountStatus results: a nullable payload, or an error code with a message.
 */
package com.oplus.persona.ability.account

import com.oplus.persona.ability.account.data.QueryAccountStatusResponse

interface AccountStatusCallback {
    fun onSuccess(response: QueryAccountStatusResponse?)

    fun onError(errCode: Int, errMsg: String?)
}
