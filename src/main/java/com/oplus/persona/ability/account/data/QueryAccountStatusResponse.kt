/*
 * Payload of the status query: accountStatus maps strings to status strings.
 */
package com.oplus.persona.ability.account.data

import androidx.annotation.Keep

@Keep
data class QueryAccountStatusResponse(
    val accountStatus: Map<String, String>,
)
