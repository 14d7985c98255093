/*
 * Body of the status query; each instance gets a random UUID request id unless one is given.
 */
package com.oplus.persona.ability.account.data

import androidx.annotation.Keep
import java.util.UUID

@Keep
data class QueryAccountStatusRequest(
    val ssoIdList: List<String>,
    val requestID: String = UUID.randomUUID().toString()
)
